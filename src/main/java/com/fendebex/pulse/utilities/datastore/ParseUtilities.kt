/*
 * Wraps the Parse SDK for the app: it reads setlists, songs and sections from the local datastore,
 * keeps one pinned "devices" object per device keyed by its address in the "uuid" column, and
 * manages the current user, the installation's push channels and the profile image. Every device
 * write uses the same steps: query the local datastore for the first object whose uuid matches,
 * change fields in the callback, then pin it again. Only saveDeviceLocally creates a device
 * object, so the other writers do nothing for an address it has not stored. Reads either block the
 * calling thread (find, first) or run in the background and report through listeners. User calls
 * chain together: anonymous login and user updates end by saving the installation.
 */
package com.fendebex.pulse.utilities.datastore

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import com.parse.GetCallback
import com.parse.GetDataCallback
import com.parse.FindCallback
import com.parse.LogInCallback
import com.parse.ParseAnonymousUtils
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseInstallation
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.parse.SaveCallback
import com.fendebex.pulse.data.model.parseobjects.Setlist
import com.fendebex.pulse.data.model.parseobjects.Song
import com.fendebex.pulse.data.model.parseobjects.SongSection
import com.fendebex.pulse.utilities.Constants
import com.fendebex.pulse.utilities.sbpulse.PulseDevice
import com.obroro.ss.commons.parse.OneParseObjectQueryResultListener
import com.obroro.ss.commons.parse.ParseErrorHandler
import com.obroro.ss.commons.util.CompletionListener
import com.obroro.ss.commons.util.SbLog
import com.obroro.ss.commons.util.SbTimeUtils

object ParseUtilities {

    /**
     * JvmField exposes the tag to Java callers as a plain static field instead of through a
     * getter.
     */
    @JvmField
    val TAG = ParseUtilities::class.java.simpleName
    /**
     * Holds the first profile bitmap that the single-argument loadParseImage decodes; from then on
     * that overload reuses it instead of downloading again.
     */
    var userImage: Bitmap? = null

    /**
     * Returns every pinned setlist sorted by its position column, or an empty list if the blocking
     * local query throws.
     */
    fun getParseSetlists(): List<Setlist> {
        val list = emptyList<Setlist>()
        val query = ParseQuery.getQuery(Setlist::class.java)
        if (query != null) {
            query.orderByAscending("position")
            query.fromLocalDatastore()
            // The dotted include path also loads each setlist's songs and each song's sections, so
            // callers can walk the nested objects without fetching them again.
            query.include("songs.sections")
            try {
                // find blocks until the local datastore answers, so the calling thread waits for
                // this result.
                return query.find()
            } catch (e: ParseException) {
            }

        }
        return list
    }

    /**
     * Returns all pinned songs with their sections loaded through the include, or an empty list if
     * the blocking query throws.
     */
    fun getParseSongs(): List<Song> {
        val list = emptyList<Song>()
        val query = ParseQuery.getQuery(Song::class.java)
        if (query != null) {
            query.fromLocalDatastore()
            query.include("sections")
            try {
                return query.find()
            } catch (e: ParseException) {
            }

        }
        return list
    }

    /**
     * Returns pinned song sections, or an empty list if the blocking query throws.
     */
    fun getParseSongSections(): List<SongSection> {
        val list = emptyList<SongSection>()
        val query = ParseQuery.getQuery(SongSection::class.java)
        if (query != null) {
            query.fromLocalDatastore()
            // Raises the result cap so up to 1000 sections come back in one call; rows beyond that
            // are not returned.
            query.setLimit(1000)
            try {
                return query.find()
            } catch (e: ParseException) {
            }

        }
        return list
    }

    fun getCurrentUser(): ParseUser? {
        return ParseUser.getCurrentUser()
    }

    fun getUserCompleteName(): String? {
        val parseUser = getCurrentUser()
        // Null when no user is logged in or the user has no completeName value.
        return parseUser?.getString("completeName")
    }

    fun getUserEmail(): String? {
        val parseUser = getCurrentUser()
        return parseUser?.getString("email")
    }

    /**
     * Makes sure some user exists before the installation is saved. If there is no user, or the
     * cached user has never been given an objectId, it logs in anonymously, marks the new user as
     * an Android user, saves it, and only after that save succeeds saves the installation. A user
     * who already has an objectId skips straight to the installation save.
     */
    fun loginAnonymousUserIfNeeded(context: Context?) {
        val parseUser = getCurrentUser()
        if (parseUser == null || parseUser.getObjectId() == null) {
            ParseAnonymousUtils.logIn(LogInCallback { user, e ->
                if (e != null) {
                    SbLog.log(e)
                } else if (user != null) {
                    user.put("isAndroidUser", true)
                    // The installation is saved inside this callback so that it runs only after
                    // the user object has been stored, and not at all if that save fails.
                    user.saveInBackground(SaveCallback { e ->
                        if (e == null) {
                            SbLog.logBreadCrumb(TAG, "loginAnonymousUser (anon) -> saveCurrentInstallation", null)
                            ParseUtilities.saveCurrentInstallationInBackground()
                        }
                    })
                }
            })
        } else {
            SbLog.logBreadCrumb(TAG, "loginAnonymousUser (registered) -> saveCurrentInstallation", null)
            saveCurrentInstallationInBackground()
        }
    }

    /**
     * Reads the numeric userLevel column and converts it with toInt, so a stored 3.0 becomes 3.
     * Returns null when the column is missing, which lets callers tell "no level" apart from level
     * 0.
     */
    fun getUserLevel(user: ParseUser): Int? {
        val userLevelFromParse = user.getNumber("userLevel")
        if (userLevelFromParse != null) {
            val userLevel = userLevelFromParse.toInt()
            return userLevel
        }

        return null
    }

    fun isRegistered(): Boolean {
        // Anonymous users count as unregistered; any user not linked to anonymous auth counts as
        // registered.
        return !isUserAnonymous
    }

    private val isUserAnonymous: Boolean
        get() = ParseAnonymousUtils.isLinked(getCurrentUser())

    /**
     * Adds or updates the pinned record for a device, matched by its address. The first time, it
     * writes the full set of fields: all three colors, all three waveforms, discreetMode off and a
     * reminder date one week in the past. Later calls update only a subset; the second and third
     * colors and the waveforms are left untouched, since other saveSbd methods maintain them.
     */
    fun saveDeviceLocally(device: PulseDevice) {

        val query = ParseQuery.getQuery<ParseObject>("devices")
        if (query != null) {
            query.fromLocalDatastore()

            query.whereEqualTo("uuid", device.address)
            query.getFirstInBackground(GetCallback<ParseObject> { parseObject, e ->
                if (parseObject == null) {
                    //create and save new ParseObject
                    val newDevice = ParseObject("devices")
                    newDevice.put("uuid", device.address)
                    newDevice.put("name", device.name ?: "Fendebex Pulse")
                    newDevice.put("colorCodeOne", device.firstColorCode)
                    newDevice.put("colorCodeTwo", device.getColor(1))
                    newDevice.put("colorCodeThree", device.getColor(2))
                    newDevice.put("waveform_0", device.standardWaveform)
                    newDevice.put("waveform_1", device.accent1Waveform)
                    newDevice.put("waveform_2", device.accent2Waveform)
                    newDevice.put("discreetMode", false)
                    newDevice.put("retainMetronomeSettings", device.getRetainPulseMetronomeSettings())
                    // Starting the reminder date one week in the past makes a new device look as
                    // if its last firmware reminder was already a week ago.
                    newDevice.put("lastFirmwareUpdateReminderDate", SbTimeUtils.oneWeekAgo())
                    newDevice.put("interactionLights", device.getInteractionLightsOffSettings())
                    newDevice.put("lockTapActive", device.isTapLocked())
                    newDevice.put("lockWheelActive", device.isWheelLocked())
                    newDevice.pinInBackground(SaveCallback { error ->
                        if (error != null) {
                            SbLog.loge(TAG, error)
                        }
                    })
                } else {
                    parseObject.put("discreetMode", device.discreetMode)
                    parseObject.put("name", device.name ?: "Fendebex Pulse")
                    parseObject.put("colorCodeOne", device.firstColorCode)
                    parseObject.put("retainMetronomeSettings", device.getRetainPulseMetronomeSettings())
                    parseObject.put("interactionLights", device.getInteractionLightsOffSettings())
                    parseObject.put("lockTapActive", device.isTapLocked())
                    parseObject.put("lockWheelActive", device.isWheelLocked())
                    val date = device.lastFirmwareUpdateReminderDate
                    // A null reminder date on the device keeps the stored date instead of erasing
                    // it.
                    if (date != null) {
                        parseObject.put("lastFirmwareUpdateReminderDate", date)
                    }
                    parseObject.pinInBackground(SaveCallback { e ->
                        if (e != null) {
                            SbLog.logToCloud(e)
                        }
                    })
                }
            })
        }
    }

    /**
     * Stores one accent color of a stored device. Accent 3, 4 and 5 map to colorCodeOne,
     * colorCodeTwo and colorCodeThree, so accent 4 with color 0xFF0000 updates colorCodeTwo. Any
     * other accent leaves the key empty, and the method returns before it queries anything.
     */
    @JvmStatic
    fun saveSbDAccentColor(device: PulseDevice?, accent: Int, colorCode: Int) {

        var key = ""
        when (accent) {
            3 -> key = "colorCodeOne"
            4 -> key = "colorCodeTwo"
            5 -> key = "colorCodeThree"
        }

        if (device == null || key.length == 0) {
            return
        }

        val query = ParseQuery.getQuery<ParseObject>("devices")
        query.fromLocalDatastore()

        query.whereEqualTo("uuid", device.address)
        // A device that has not been pinned yet is skipped without any error.
        query.getFirstInBackground(GetCallback<ParseObject> { parseObject, e ->
            if (e == null && parseObject != null) {
                parseObject.put(key, colorCode)
                parseObject.pinInBackground()
            }
        })
    }

    /**
     * Stores the interaction-lights flag for a stored device; addresses with no pinned record are
     * ignored.
     */
    fun saveSbdInteractionLights(deviceAddress: String, interactionLightsOff: Boolean) {
        val query = ParseQuery.getQuery<ParseObject>("devices")
        query.fromLocalDatastore()

        query.whereEqualTo("uuid", deviceAddress)
        query.getFirstInBackground(GetCallback<ParseObject> { parseObject, e ->
            if (e == null && parseObject != null) {
                parseObject.put("interactionLights", interactionLightsOff)
                parseObject.pinInBackground()
            }
        })
    }

    /**
     * Stores the three waveform codes of a stored device. Arrays whose size is not exactly 3 are
     * ignored.
     */
    fun saveSbdWaveforms(deviceAddress: String, waveforms: IntArray) {
        if (waveforms.size == 3) {
            var waveformsOK = true
            for (waveform in waveforms) {
                // One code missing from Constants.waveformCodes makes the whole set invalid, so
                // the codes are all accepted or all replaced.
                waveformsOK = waveformsOK && Constants.waveformCodes.contains(waveform)
            }
            if (!waveformsOK) {
                // fall back to the default waveforms
                waveforms[0] = 21
                waveforms[1] = 1
                waveforms[2] = 7
            }

            val query = ParseQuery.getQuery<ParseObject>("devices")
            query.fromLocalDatastore()

            query.whereEqualTo("uuid", deviceAddress)
            query.getFirstInBackground(GetCallback<ParseObject> { parseObject, e ->
                if (e == null && parseObject != null) {
                    parseObject.put("waveform_0", waveforms[0])
                    parseObject.put("waveform_1", waveforms[1])
                    parseObject.put("waveform_2", waveforms[2])
                    parseObject.pinInBackground()
                }
            })
        }
    }

    /**
     * Translates a modality number into two stored flags: 0 gives vibrating only, 1 gives
     * vibrating and discreet, 3 gives discreet only, and any other value, including 2, clears
     * both. For example, modality 1 stores discreetMode true and vibrating true.
     */
    fun saveSbdModality(deviceAddress: String?, modality: Int) {
        if (deviceAddress == null) {
            return
        }

        val query = ParseQuery.getQuery<ParseObject>("devices")
        query.fromLocalDatastore()

        query.whereEqualTo("uuid", deviceAddress)
        query.getFirstInBackground(GetCallback<ParseObject> { parseObject, e ->
            if (e == null && parseObject != null) {
                val isVibrating: Boolean
                val isDiscreteMode: Boolean
                when (modality) {
                    0 -> {
                        isDiscreteMode = false
                        isVibrating = true
                    }
                    1 -> {
                        isDiscreteMode = true
                        isVibrating = true
                    }
                    3 -> {
                        isDiscreteMode = true
                        isVibrating = false
                    }
                    else -> {
                        isDiscreteMode = false
                        isVibrating = false
                    }
                }
                parseObject.put("discreetMode", isDiscreteMode)
                parseObject.put("vibrating", isVibrating)
                parseObject.pinInBackground()
            }
        })
    }

    /**
     * Stores both lock flags at once, so each call must pass the current value of the lock it is
     * not changing.
     */
    fun saveSbInteractionLock(deviceAddress: String?, tapLocked: Boolean, wheelLocked: Boolean) {
        if (deviceAddress == null) {
            return
        }

        val query = ParseQuery.getQuery<ParseObject>("devices")
        query.fromLocalDatastore()

        query.whereEqualTo("uuid", deviceAddress)
        query.getFirstInBackground(GetCallback<ParseObject> { parseObject, e ->
            if (e == null && parseObject != null) {
                parseObject.put("lockTapActive", tapLocked)
                parseObject.put("lockWheelActive", wheelLocked)
                parseObject.pinInBackground()
            }
        })
    }

    /**
     * Pins the three waveform codes without checking them against the known codes, unlike
     * saveSbdWaveforms, and logs a message once the pin succeeds.
     */
    fun saveSbdWaveformsLocally(deviceAddress: String, waveforms: IntArray) {
        val query = ParseQuery.getQuery<ParseObject>("devices")
        query.fromLocalDatastore()

        query.whereEqualTo("uuid", deviceAddress)
        query.getFirstInBackground(GetCallback<ParseObject> { parseObject, e ->
            if (e == null && parseObject != null) {
                // The array needs at least three elements; a shorter one throws inside the
                // callback.
                parseObject.put("waveform_0", waveforms[0])
                parseObject.put("waveform_1", waveforms[1])
                parseObject.put("waveform_2", waveforms[2])
                parseObject.pinInBackground(SaveCallback { e2 ->
                    if (e2 == null) {
                        SbLog.log(TAG, "waveforms saved")
                    }
                })
            }

        })
    }

    /**
     * Loads one stored device by address and hands it to the listener together with the address it
     * asked for. A query error gives the listener null.
     */
    fun getPulseDevice(deviceAddress: String, mListener: LoadDeviceListener) {

        val query = ParseQuery.getQuery<ParseObject>("devices")
        query.fromLocalDatastore()
        query.whereEqualTo("uuid", deviceAddress)

        try {
            query.getFirstInBackground(GetCallback<ParseObject> { parseObject, e ->
                if (e != null) {
                    mListener.onDeviceLoaded(null, deviceAddress)
                } else {
                    if (parseObject != null) {
                        mListener.onDeviceLoaded(buildPulseDeviceFromParseObject(parseObject), deviceAddress)
                    }
                }
            })
        } catch (e: Exception) {
            mListener.onDeviceLoaded(null, deviceAddress)
        }

    }

    /**
     * Loads every pinned device and calls the listener once with the list. If the query fails, the
     * listener still gets a list, which is empty.
     */
    fun getPulseDevices(listener: LoadDevicesListener?) {
        // Filled inside the callback, so the list is complete only when the listener runs.
        val devices = ArrayList<PulseDevice>()
        val query = ParseQuery.getQuery<ParseObject>("devices")
        query.fromLocalDatastore()

        try {
            query.findInBackground(FindCallback<ParseObject> { parseObjects, e ->

                if (parseObjects != null && parseObjects.size > 0) {
                    for (parseObject in parseObjects) {
                        devices.add(ParseUtilities.buildPulseDeviceFromParseObject(parseObject))
                    }
                }
                listener?.onDevicesLoaded(devices)
            })
        } catch (e: Exception) {
            val errorMessage = e.message
            if (errorMessage != null) {
                SbLog.logToCloudNonFatalIssue("GetParseDevices query error: ", errorMessage)
            }
        }

    }

    /**
     * Blocking lookup that builds a device from just its uuid, name and first color. When nothing
     * matches, getFirst throws, the error is printed, and the device comes back with null uuid and
     * name and color code 0, so the result is never null.
     */
    fun getPulseDeviceWithNameAddressAndColorCode(address: String?): PulseDevice {
        val query = ParseQuery.getQuery<ParseObject>("devices")
        query.fromLocalDatastore()
        query.whereEqualTo("uuid", address)

        var firstObject: ParseObject? = null
        try {
            firstObject = query.first
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        val uuid = if (firstObject != null) firstObject.getString("uuid") else null
        val name = if (firstObject != null) firstObject.getString("name") else null

        val device = PulseDevice(uuid, name)
        val colorCode = if (firstObject != null) firstObject.getInt("colorCodeOne") else 0
        device.setFirstColorCode(colorCode)

        return device
    }

    /**
     * Blocking lookup of the three stored waveform codes in storage order (waveform_0 to
     * waveform_2). Returns null when no record matches or the query throws, so callers can tell a
     * missing device apart from stored zeros.
     */
    fun getSbdWaveformsFromLocal(address: String): IntArray? {
        val waveformsFinal = IntArray(3)

        val query = ParseQuery.getQuery<ParseObject>("devices")
        query.fromLocalDatastore()

        query.whereEqualTo("uuid", address)

        var firstObject: ParseObject? = null
        try {
            firstObject = query.first
            if (firstObject != null) {
                waveformsFinal[0] = firstObject.getInt("waveform_0")
                waveformsFinal[1] = firstObject.getInt("waveform_1")
                waveformsFinal[2] = firstObject.getInt("waveform_2")
            } else {
                return null
            }
        } catch (e: ParseException) {
            SbLog.logToCloud(e)
            return null
        }

        return waveformsFinal
    }

    /**
     * Maps every stored column onto a new device. getInt and getBoolean give 0 and false for
     * columns that were never written, such as vibrating on a record that saveSbdModality has not
     * touched yet.
     */
    fun buildPulseDeviceFromParseObject(parseObject: ParseObject): PulseDevice {

        val device = PulseDevice(parseObject.getString("uuid"), parseObject.getString("name"))
        device.setColor(0, parseObject.getInt("colorCodeOne"))
        device.setColor(1, parseObject.getInt("colorCodeTwo"))
        device.setColor(2, parseObject.getInt("colorCodeThree"))
        device.standardWaveform = parseObject.getInt("waveform_0")
        device.accent1Waveform = parseObject.getInt("waveform_1")
        device.accent2Waveform = parseObject.getInt("waveform_2")
        device.setDiscreetMode(parseObject.getBoolean("discreetMode"))
        device.setVibrating(parseObject.getBoolean("vibrating"))
        device.setTapLocked(parseObject.getBoolean("lockTapActive"))
        device.setWheelLocked(parseObject.getBoolean("lockWheelActive"))
        // getDate returns null when the column is missing, so the device may end up with no
        // reminder date.
        device.lastFirmwareUpdateReminderDate = parseObject.getDate("lastFirmwareUpdateReminderDate")
        device.setRetainPulseMetronomeSettings(parseObject.getBoolean("retainMetronomeSettings"))
        device.setInteractionLightsOffSettings(parseObject.getBoolean("interactionLights"))
        return device
    }

    /**
     * Saves the current parse installation in the background.
     */
    fun saveCurrentInstallationInBackground() {

        // If there is no current installation, nothing is saved and no error is logged.
        val currentInstallation = ParseInstallation.getCurrentInstallation()
        if (currentInstallation != null) {
            currentInstallation.saveInBackground(SaveCallback { e ->
                if (e != null) {
                    ParseErrorHandler.handleParseError(e)
                } else {
                    SbLog.log(TAG, "Parse Installation saved")
                }
            })
        }
    }

    /**
     * Same save as the overload above, but it always ends in exactly one listener call: onError
     * with the Parse error, onError with a NoSuchElementException when there is no installation,
     * or onSuccess.
     */
    fun saveCurrentInstallationInBackground(completionListener: CompletionListener) {

        val currentInstallation = ParseInstallation.getCurrentInstallation()
        if (currentInstallation != null) {
            currentInstallation.saveInBackground(SaveCallback { e ->

                if (e != null) {
                    ParseErrorHandler.handleParseError(e)
                    completionListener.onError(e)
                } else {
                    SbLog.log(TAG, "Parse Installation saved")
                    completionListener.onSuccess()
                }
            })
        } else {
            completionListener.onError(NoSuchElementException("Current Parse Installation is null"))
        }

    }

    /**
     * Writes the device locale to a registered user only when it differs from the stored value, so
     * an unchanged language causes no save. saveEventually keeps the change and sends it when the
     * network allows.
     */
    fun updateParseUserLanguageIfChanged(mContext: Context) {
        if (isRegistered()) {
            val configuration = mContext.resources.configuration
            val locale = configuration.locale

            val currentUser = getCurrentUser()
            if (currentUser != null) {
                // The locale is compared as its toString form, for example en_US, which is also
                // the format that gets stored.
                if (currentUser.get("locale") != locale.toString()) {
                    currentUser.put("locale", locale.toString())
                    currentUser.saveEventually()
                }
            }
        }
    }

    /**
     * Update locale and isAndroidUser properties in SB ParseUser
     */
    fun updateParseUserInformation(mContext: Context) {
        if (isRegistered()) {
            val configuration = mContext.resources.configuration
            val locale = configuration.locale

            val currentUser = getCurrentUser()
            if (currentUser != null) {
                currentUser.put("locale", locale.toString())
            }
        }
        val currentUser = getCurrentUser()
        if (currentUser != null) {
            currentUser.put("isAndroidUser", true)
            // The callback ignores its error, so the installation is updated whether or not the
            // user save succeeded.
            currentUser.saveEventually(SaveCallback { e -> addTargetingPropertiesToInstallation() })
        }
    }

    /**
     * Links the installation to a registered user and subscribes it to push channels by user
     * level. Level 4 adds three channels, level 3 adds two, level 1 adds one, and level 2 or any
     * other value adds none. Every installation also gets the basic channel, and then it is saved.
     */
    fun addTargetingPropertiesToInstallation() {

        val parseInstallationMain = ParseInstallation.getCurrentInstallation()
        val parseUser = getCurrentUser()

        if (parseInstallationMain != null) {

            if (isRegistered() && parseUser != null) {

                //add pointer for Installation
                val pid = parseUser.objectId
                // createWithoutData builds a pointer from the objectId alone, so the user object
                // itself is not sent again.
                parseInstallationMain.put("user", ParseObject.createWithoutData(ParseUser::class.java, pid.toString()))

                //determine user level
                val userLevel = getUserLevel(parseUser)

                if (userLevel != null) {
                    //MultilinkUser
                    if (userLevel == 4) {
                        // addUnique skips channels that are already in the array, so running this
                        // again does not create duplicates.
                        parseInstallationMain.addUnique("channels", "FendebexPulseMultilinkUser")
                        parseInstallationMain.addUnique("channels", "FendebexPulseUser")
                        parseInstallationMain.addUnique("channels", "RegisteredAppUser")
                    } else if (userLevel == 3) {
                        parseInstallationMain.addUnique("channels", "FendebexPulseUser")
                        parseInstallationMain.addUnique("channels", "RegisteredAppUser")
                    } else if (userLevel == 1) {
                        parseInstallationMain.addUnique("channels", "RegisteredAppUser")
                    }
                }
            }

            parseInstallationMain.addUnique("channels", "BasicAppUser")
            SbLog.logBreadCrumb(TAG, "addTargetingPropertiesToInstallation -> saveCurrentInstallation", null)
            ParseUtilities.saveCurrentInstallationInBackground()
        }
    }

    /**
     * Shows the profile image only if the current user has an imageFile; otherwise the view is
     * left as it is.
     */
    fun setUserImageToView(imageView: ImageView) {
        val parseUser = getCurrentUser()
        if (parseUser != null) {

            val file = parseUser.getParseFile("imageFile")
            if (file != null) {
                loadParseImage(file, imageView)
            }

        }
    }

    /**
     * Prefers the cached bitmap, which is reused even if the file passed in differs. Otherwise it
     * downloads the file, shows it, clears any tint and caches it.
     */
    private fun loadParseImage(file: ParseFile?, view: ImageView) {
        val image = userImage
        if (image != null) {
            view.setImageBitmap(image)
            view.clearColorFilter()
        } else if (file != null) {
            file.getDataInBackground(GetDataCallback { data, e ->
                if (e == null) {
                    // The callback updates the view, so it depends on Parse delivering callbacks
                    // on the main thread.
                    val bmp = BitmapFactory.decodeByteArray(data, 0, data.size)
                    view.setImageBitmap(bmp)
                    view.clearColorFilter()
                    userImage = bmp

                } else {
                    SbLog.logToCloud(e)
                }
            })
        }
    }

    /**
     * Like setUserImageToView but limited to registered users, and it neither reads nor fills the
     * userImage cache.
     */
    fun setUserImageOrTintPlaceholder(imageView: ImageView, tintColor: Int) {
        if (isRegistered()) {
            val parseUser = getCurrentUser()
            if (parseUser != null) {

                val file = parseUser.getParseFile("imageFile")
                if (file != null) {
                    loadParseImage(file, imageView, tintColor)
                }

            }
        }
    }

    /**
     * Downloads and shows the image, clearing the tint on success; a null file instead tints the
     * view with the given color.
     */
    private fun loadParseImage(file: ParseFile?, view: ImageView, tintColor: Int) {
        if (file != null) {
            file.getDataInBackground(GetDataCallback { data, e ->
                if (e == null) {
                    val bmp = BitmapFactory.decodeByteArray(data, 0, data.size)
                    view.setImageBitmap(bmp)
                    view.clearColorFilter()
                } else {
                    SbLog.logToCloud(e)
                }
            })
        } else {
            view.setColorFilter(tintColor)
        }
    }

    /**
     * True only for registered users whose userLevel is 2 or more. getInt reads a missing level as
     * 0, so such users count as non-owners.
     */
    @JvmStatic
    fun isPulseOwnerFlag(): Boolean {
        if (isRegistered()) {
            val currentUser = getCurrentUser()
            if (currentUser != null && currentUser.getInt("userLevel") >= 2) {
                return true
            }
        }
        return false
    }

    /**
     * Parse operation that fetches the first parse object
     * from the parse class "GlobalAppSettingAndroid".
     * The app version specifies which global app settings
     * will be fetched.
     *
     * @param oneParseObjectQueryResultListener OneParseObjectQueryResultListener which has to be
     * implemented to obtain the asynchronous result of this operation
     */
    fun getAppGlobalSettings(oneParseObjectQueryResultListener: OneParseObjectQueryResultListener) {
        // The query filters on a fixed appVersion string, so it returns the settings for that one
        // version only.
        val query = ParseQuery.getQuery<ParseObject>("GlobalAppSettingAndroid")
        query.whereEqualTo("appVersion", "1.24.0")
        // A missing match or a query error both lead to onError, which gets whatever error Parse
        // reported.
        query.getFirstInBackground(GetCallback<ParseObject> { parseObject, e -> if (e == null && parseObject != null) oneParseObjectQueryResultListener.onSuccess(parseObject) else oneParseObjectQueryResultListener.onError(e) })
    }

    /**
     * Parse operation that fetches the ParseObject from the parse class "GlobalAppSettingAndroid"
     * which has the highest value in column "appVersionCode"
     *
     * @param oneParseObjectQueryResultListener OneParseObjectQueryResultListener which has to be
     * implemented to obtain the asynchronous result of this operation
     */
    fun getMostRecentAppVersionsGlobalSettings(oneParseObjectQueryResultListener: OneParseObjectQueryResultListener) {
        val query = ParseQuery.getQuery<ParseObject>("GlobalAppSettingAndroid")
        // Sorting descending and taking the first row picks the row with the highest
        // appVersionCode.
        query.orderByDescending("appVersionCode")
        query.getFirstInBackground(GetCallback<ParseObject> { parseObject, e -> if (e == null && parseObject != null) oneParseObjectQueryResultListener.onSuccess(parseObject) else oneParseObjectQueryResultListener.onError(e) })
    }


    /**
     * Gives a readable label for a user level; any value outside 0 to 4 gets a label that also
     * starts with 0.
     */
    fun getStringForUserLevel(userLevel: Int): String {
        when (userLevel) {
            0 -> return "0 - Not Registered"
            1 -> return "1 - Basic User"
            2 -> return "2 – Fendebex Pulse Owner"
            3 -> return "3 – Fendebex Pulse Tutorial Finished"
            4 -> return "4 – Fendebex Pulse Multilink User"
            else -> return "0 - Unknown – !! No valid userLevel provided"
        }
    }

}
