/*
 * Hosts the user sign-up flow and the profile editor as child fragments that swap inside one
 * container, all sharing one ParseUser. Child screens read that user through the getters and write
 * to it through the setters, which change it only in memory until a save. In sign-up mode,
 * onOKClick moves forward step by step on the back stack, and tryToSignUp creates the account and
 * hands the result to TryToSignUpCallback. In signed-in mode, each finished edit saves the user
 * and pops back to the edit screen. The mode comes from the arguments set by newInstance and is
 * read in onCreate before the view is built.
 */
package com.fendebex.pulse.ui.user

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.parse.ParseFile
import com.parse.ParseUser
import com.parse.SaveCallback
import com.obroro.ss.commons.util.SbLog
import com.obroro.ss.commons.util.StringUtils
import com.fendebex.pulse.ui.common.interfaces.OnFragmentInteractionListener
import com.fendebex.pulse.ui.common.interfaces.OnKeyBackListener
import com.fendebex.pulse.utilities.ImageUtilities
import com.fendebex.pulse.utilities.Utils
import com.fendebex.pulse.utilities.datastore.ParseUtilities
import com.obroro.fendebex.R

import java.util.Date

import org.greenrobot.eventbus.EventBus

class UserParentFragment : Fragment(), OnKeyBackListener {

    var mListener: OnFragmentInteractionListener? = null
    var agreeToTerms: Boolean = false
    var imageUri: Uri? = null
    /**
     * Read once when the fragment is constructed and may be null until tryToSignUp creates a user,
     * so every setter does nothing while it is null.
     */
    var user: ParseUser? = ParseUtilities.getCurrentUser()
    private var signedIn = false
    private var firstTime = false
    /**
     * Bytes of the picked image, kept so that signUpMore can upload them later in the sign-up
     * flow.
     */
    private var imageData: ByteArray? = null

    /**
     * Each getter returns null, false or an empty string while there is no user, and reads the
     * same key its matching setter writes.
     */
    val name: String?
        get() = if (user == null) null else user!!.getString("completeName")

    val email: String
        get() = user?.email ?: ""

    val instrument: String?
        get() = if (user == null) null else user!!.getString("instrument")

    val musicStyle: String?
        get() = if (user == null) null else user!!.getString("musicStyle")

    val level: String?
        get() = if (user == null) null else user!!.getString("levelOfExpertise")

    val educator: Boolean
        get() = if (user == null) false else user!!.getBoolean("musicTeacher")

    val memberOfMusicGroup: Boolean
        get() = if (user == null) false else user!!.getBoolean("musicGroup")

    val newsLetterPermission: Boolean
        get() = if (user == null) false else user!!.getBoolean("newsletterSignup")

    val birthday: Date?
        get() = if (user == null) null else user!!.getDate("birthday")

    val gender: String?
        get() = if (user == null) null else user!!.getString("gender")

    val country: String?
        get() = if (user == null) null else user!!.getString("country")

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Overwritten on every result, so a cancelled pick with no data clears the previous Uri.
        imageUri = data?.data
        if (imageUri == null) {
            SbLog.logToCloudNonFatalIssue(
                "UserParentFragment",
                "null photo Uri"
            )
            return
        }

        // The photo step only shows the Uri and leaves the bytes for signUpMore, while the edit
        // screen uploads them at once.
        imageData = ImageUtilities.getBytesFromUri(context, imageUri)
        val currentFragment = childFragmentManager.findFragmentById(R.id.fragmentContainer)
        if (currentFragment is UserPhotoFragment) {
            currentFragment.setPhoto(imageUri)
        } else if (currentFragment is UserEditFragment) {
            savePhoto(imageData)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments default to false, which starts the fragment in sign-up mode.
        signedIn = arguments?.getBoolean(USER_SIGNED_IN) ?: false
        firstTime = arguments?.getBoolean(FIRST_TIME) ?: false
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_user_signup_parent, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val activity = activity as AppCompatActivity
        val actionBar = activity.supportActionBar
        actionBar?.run {
            if (!signedIn) {
                setDisplayShowTitleEnabled(true)
                setDisplayHomeAsUpEnabled(true)
            } else {
                title = resources.getString(R.string.USER_SETTINGS_NAVTITLE)
                setDisplayShowHomeEnabled(true)
            }
        }

        // After recreation, the child fragment manager restores its own screens, and adding the
        // first screen again would stack a duplicate.
        if (savedInstanceState != null) {
            return
        }

        if (!signedIn) {
            childFragmentManager.beginTransaction()
                .add(R.id.fragmentContainer, UserInstrumentFragment.newInstance())
                .commit()
        } else {
            childFragmentManager.beginTransaction()
                .add(R.id.fragmentContainer, UserEditFragment.newInstance()).commit()
        }
    }

    // Moves on to the next sign-up step, or back to the edit screen when signed in
    fun onOKClick(code: Int) {
        // The codes map to steps differently here than in onEditRowClicked. Codes 13 and 14 act
        // only when signed in, and 13 saves before returning. For example, code 17 pushes the
        // level step during sign-up, but when signed in it saves and pops instead.
        when (code) {
            13 -> if (signedIn) {
                saveUser()
                childFragmentManager.popBackStack()
            }
            14 -> if (signedIn) {
                childFragmentManager.popBackStack()
            }
            16 -> {
                val style = UserStyleFragment.newInstance()
                navigateToFragment(style)
            }
            17 -> {
                val level = UserLevelFragment.newInstance()
                navigateToFragment(level)
            }
            28 -> {
                val finish = UserFinishRegistrationFragment.newInstance()
                navigateToFragment(finish)
            }
            19 -> {
                val birthday = UserBirthdayFragment.newInstance()
                navigateToFragment(birthday)
            }
            20 -> {
                val gender = UserGenderFragment.newInstance()
                navigateToFragment(gender)
            }
            21 -> {
                val country = UserCountryFragment.newInstance()
                navigateToFragment(country)
            }
            22 -> {
                val photoFragment = UserPhotoFragment.newInstance()
                navigateToFragment(photoFragment)
            }
        }
    }

    /**
     * When signed in, the given fragment is not shown, because every OK ends a single edit: the
     * user is saved and the stack returns to the edit screen.
     */
    private fun navigateToFragment(fragment: Fragment) {
        if (!signedIn)
            goToFragment(fragment)
        else {
            saveUser()
            childFragmentManager.popBackStack()
        }
    }

    // Opens the editor for the clicked profile row
    fun onEditRowClicked(code: Int) {
        var fragment: Fragment? = null
        // An unknown code leaves the fragment null, so the click does nothing.
        when (code) {
            13 -> fragment = UserNameFragment.newInstance(false)
            14 -> fragment = UserChangeEmailFragment.newInstance()
            16 -> fragment =
                UserInstrumentFragment.newInstance()
            17 -> fragment = UserStyleFragment.newInstance()
            28 -> fragment = UserLevelFragment.newInstance()
            20 -> fragment = UserBirthdayFragment.newInstance()
            21 -> fragment = UserGenderFragment.newInstance()
            22 -> fragment = UserCountryFragment.newInstance()
        }
        if (fragment != null) {
            goToFragment(fragment)
        }
    }

    private fun goToFragment(fragment: Fragment) {
        // The four animations are enter, exit, pop-enter and pop-exit, so going back slides the
        // other way. The back-stack entry is what lets onBackPressed undo this step.
        childFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right
            )
            .replace(R.id.fragmentContainer, fragment)
            .addToBackStack(null).commit()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A null activity gives a null listener, while an activity that does not implement the
            // interface throws and is rethrown through Utils.
            mListener = activity as OnFragmentInteractionListener?
        } catch (e: ClassCastException) {
            Utils.throwClassCastException(activity, "must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        // Cleared so the fragment stops referring to the activity once detached.
        mListener = null
        super.onDetach()
    }

    override fun onBackPressed(): Boolean {
        // Back first pops an inner step. With nothing left to pop, sign-up mode returns false so
        // the host handles it, while signed-in mode relaunches UserActivity and finishes this
        // activity.
        if (childFragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStack()
            return true
        } else if (!signedIn) return false
        val intent = Intent(activity, UserActivity::class.java)
        intent.action = "com.fendebex.pulse.ACTION_USER_LETS_GO"
        intent.putExtra("com.fendebex.pulse.FIRST_TIME", firstTime)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // The second assignment ORs in CLEAR_TOP and keeps NEW_TASK, so both flags are set.
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        val activity = activity
        if (activity != null) {
            activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
            activity.finish()
        }
        return true
    }

    /**
     * Null input is ignored, so these setters never clear a stored field, and nothing is persisted
     * until a later save.
     */
    fun setName(name: String?) {
        if (name != null) {
            user?.put("completeName", name)
        }
    }

    /**
     * Unlike the other setters, this one saves at once. A failed save puts the old email back in
     * memory, and a successful one pops the change-email screen if it is still showing.
     */
    fun setEmail(email: String) {
        val oldEmail = user?.email
        user?.email = email
        user?.saveInBackground { e ->
            if (e != null) {
                SbLog.log("show message that email exists")
                user?.email = oldEmail
            } else if (isAdded) {
                val currentFragment = childFragmentManager.findFragmentById(R.id.fragmentContainer)
                if (currentFragment is UserChangeEmailFragment) {
                    childFragmentManager.popBackStack()
                }
            }
        }
    }

    fun setInstrument(instrument: String?) {
        if (instrument != null) {
            user?.put("instrument", instrument)
        }
    }

    fun setMusicStyle(style: String?) {
        if (style != null) {
            user?.put("musicStyle", style)
        }
    }

    fun setLevel(level: String?) {
        if (level != null) {
            user?.put("levelOfExpertise", level)
        }
    }

    fun setCustomInstrument(customInstrument: String?) {
        if (customInstrument != null) {
            user?.put("customInstrument", customInstrument)
        }
    }

    fun setCustomStyle(customStyle: String?) {
        if (customStyle != null) {
            user?.put("customMusicStyle", customStyle)
        }
    }

    fun setBirthday(date: Date?) {
        if (date != null) {
            user?.put("birthday", date)
        }
    }

    fun setGender(gender: String?) {
        if (gender != null) {
            user?.put("gender", gender)
        }
    }

    fun setCountry(country: String?) {
        if (country != null) {
            user?.put("country", country)
        }
    }

    /**
     * Booleans have no null case, so they are always written.
     */
    fun setEducator(isEducator: Boolean) {
        user?.put("musicTeacher", isEducator)
    }

    fun setMemberOfGroup(isMember: Boolean) {
        user?.put("musicGroup", isMember)
    }

    fun setNewsLetterPermission(receiveNewsletter: Boolean) {
        user?.put("newsletterSignup", receiveNewsletter)
    }

    fun tryToSignUp(name: String, rawEmail: String, password: String) {
        // Input is normalised with StringUtils, and an empty name or email makes the method return
        // without signing up.
        val email = StringUtils.lowerCaseAndNoSpaces(rawEmail)
        if (name.isEmpty() || email.isEmpty())
            return
        // The existing user object is reused so that fields set in earlier steps go into the
        // sign-up; a fresh object is also stored in user.
        val newUser = user ?: ParseUser().also { user = it }
        newUser.put("completeName", name)
        newUser.username = email
        newUser.email = email
        newUser.setPassword(password)
        // The callback reports to the form on screen; a registered user is at least level 1.
        val fragment = childFragmentManager.findFragmentById(R.id.fragmentContainer) ?: this
        // getInt gives 0 for an unset level, so maxOf yields 1, while a stored level of 3 stays 3.
        // The fallback to this fragment means the callback's form checks then fail and no error is
        // shown.
        newUser.signUpInBackground(TryToSignUpCallback(this, newUser, maxOf(newUser.getInt("userLevel"), 1), fragment))
    }

    private fun saveUser() {
        // The save runs in the background and its result is not checked.
        user?.saveInBackground()
    }

    fun signUpMore() {
        // This runs only for a registered user. With an image, the file is uploaded first, then
        // attached to the current user and saved; without one, the in-memory user is saved. Both
        // paths reach userSignup only after a successful save.
        if (ParseUtilities.isRegistered()) {
            if (imageData != null) {
                val fileToSave = ParseFile("image.jpg", imageData, "image/jpeg")
                fileToSave.saveInBackground(SaveCallback { e ->
                    if (e == null) {
                        // If there is no current user, the chain stops and userSignup is never
                        // called.
                        val userImg = ParseUtilities.getCurrentUser() ?: return@SaveCallback
                        userImg.put("imageFile", fileToSave)
                        userImg.saveInBackground(SaveCallback { e1 ->
                            if (e1 == null) {
                                userSignup()
                            } else {
                                SbLog.log(e1)
                            }
                        })
                    }
                })

            } else {
                user?.saveInBackground(SaveCallback{ e ->
                    if (e == null) {
                        userSignup()
                    } else {
                        SbLog.log(e)
                    }
                })
            }

        }
    }

    fun postSignupEvent() {
        val signUpEvent = UserEvent(
            "sign_up",
            true
        )
        val bus = EventBus.getDefault()
        // All sticky events are removed before posting, so a subscriber that registers later sees
        // only this sign-up event.
        bus?.run {
            removeAllStickyEvents()
            postSticky(signUpEvent)
        }
    }

    fun userSignup() {
        postSignupEvent()
        // The event is always posted, but only a UserActivity host is told through onSignUp.
        val activity = activity as? UserActivity ?: return
        activity.onSignUp()
    }

    /**
     * Used from the edit screen, which shows the new photo only after both the file upload and the
     * user save succeed.
     */
    private fun savePhoto(bytes: ByteArray?) {
        val fileToSave = ParseFile("image.jpg", bytes, "image/jpeg")
        Base64.encodeToString(bytes, Base64.DEFAULT)
        fileToSave.saveInBackground(SaveCallback { e ->
            if (e == null) {
                val userImg = ParseUtilities.getCurrentUser() ?: return@SaveCallback
                userImg.put("imageFile", fileToSave)
                userImg.saveInBackground(SaveCallback { e1 ->
                    if (e1 == null) {
                        // isAdded is checked first because the child fragment manager can't be
                        // used once this fragment is detached, and the callback may run later.
                        val currentFragment =
                            if (isAdded) childFragmentManager.findFragmentById(R.id.fragmentContainer) else null
                        if (isAdded && currentFragment is UserEditFragment) {
                            currentFragment.setPhoto()
                        }
                    }
                })
            }
        })
    }

    /**
     * Edit mode is simply the signed-in flag passed in the arguments.
     */
    fun inEditMode(): Boolean {
        return signedIn
    }

    fun logOut() {
        // The listener is called with true whenever logout completes, and nothing is called if the
        // fragment has been detached by then.
        ParseUser.logOutInBackground {
            mListener?.onLogout(true) }
    }

    companion object {

        /**
         * Argument keys written by newInstance and read back in onCreate.
         */
        private const val USER_SIGNED_IN = "signed_in"
        private const val FIRST_TIME = "first_time"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment UserParentFragment.
         */
        fun newInstance(signedIn: Boolean, firstTime: Boolean): UserParentFragment {
            val fragment = UserParentFragment()
            val args = Bundle()
            args.putBoolean(USER_SIGNED_IN, signedIn)
            args.putBoolean(FIRST_TIME, firstTime)
            fragment.arguments = args
            return fragment
        }
    }
}
