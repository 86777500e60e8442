/*
 * Sets up a song for creation or editing and lets the user preview it on the metronome. onCreate
 * picks the starting song. A sticky EditSongEvent takes priority and turns on edit mode. Otherwise
 * a sticky MetronomeDataEvent is turned into a new one-section song. If neither exists the song
 * stays null. onCreateView hands the song to an ExpandableListAdapter, which reports edits back
 * through the SongDetailsListener callbacks here; those callbacks refresh the details header and
 * forward live changes to the activity's service unless Ableton Link is enabled or connected. The
 * OK button saves the adapter's song through the activity's parse service and finishes the
 * activity, and a shake can reset the song to a default rhythm.
 */
package com.fendebex.pulse.ui.library.songs;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.fendebex.pulse.data.model.parseobjects.Song;
import com.fendebex.pulse.data.model.parseobjects.SongSection;
import com.fendebex.pulse.data.model.pojos.Rhythm;
import com.fendebex.pulse.ui.library.SetlistOrSongActivity;
import com.fendebex.pulse.ui.library.songs.eventbus.EditSongEvent;
import com.fendebex.pulse.ui.metronome.eventbus.MetronomeDataEvent;
import com.fendebex.pulse.utilities.CustomTypefaceSpan;
import com.fendebex.pulse.utilities.FontUtils;
import com.fendebex.pulse.utilities.RhythmUtilities;
import com.obroro.fendebex.R;
import com.obroro.ss.commons.util.ActivityUtils;
import com.obroro.ss.commons.util.ContextUtils;
import com.obroro.ss.commons.util.SbLog;
import com.obroro.ss.commons.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

public class NewSongFragment extends Fragment implements ExpandableListAdapter.SongDetailsListener {

    private final String TAG = getClass().getSimpleName();
    /**
     * Keeps handleShaking from stacking dialogs; set true by the dialog's show listener and false
     * by its dismiss listener.
     */
    private boolean dialogIsShowing = false;
    private AnimatedExpandableListView listView;
    TextView songNameView;
    TextView detailsView;
    private Song song;
    Typeface noteTypeface;
    Typeface accentTypeface;
    ExpandableListAdapter adapter;
    /**
     * True only when the song came from an EditSongEvent; it picks the action bar title and
     * whether OK edits the song at position or saves a new one.
     */
    private boolean editMode = false;

    /**
     * Index of the currently expanded group, or -1 when none is open; the group click handler uses
     * it to keep one group open at a time.
     */
    private int previousGroup = -1;
    /**
     * The Link flags are read once in onCreate; when either is true, the play button is disabled,
     * onDestroy skips stopSong and the change callbacks don't forward anything to the service.
     */
    boolean isAbletonLinkConnected = false;
    boolean isAbletonLinkEnabled = false;
    private boolean isPlaying = false;
    /**
     * Index of the edited song, passed to editParseSongLocally; stays 0 when not in edit mode.
     */
    private int position = 0;

    public static NewSongFragment newInstance() {
        NewSongFragment fragment = new NewSongFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Read from the "shake_to_reset" preference in onCreate; handleShaking shows nothing while it
     * is false.
     */
    boolean shakeToReset = false;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences are read once per fragment creation, so a later change only takes effect
        // when the fragment is created again.
        shakeToReset = SharedPreferencesUtils.getBoolean(getContext(), "shake_to_reset", false);

        isAbletonLinkEnabled = SharedPreferencesUtils.getBoolean(getContext(), "ableton_link_enabled", false);
        isAbletonLinkConnected = SharedPreferencesUtils.getBoolean(getContext(), "com.fendebex.pulse.ABLETON_CONNECTED", false);

        EditSongEvent editSongEvent = EventBus.getDefault().getStickyEvent(EditSongEvent.class);
        if (editSongEvent != null) {

            song = editSongEvent.song;
            position = editSongEvent.position;
            editMode = true;
            // Removing the sticky event keeps a later fragment from reopening the same song in
            // edit mode; the metronome event below is read but left in place.
            EventBus.getDefault().removeStickyEvent(editSongEvent);
        } else {

            MetronomeDataEvent metronomeDataEvent = EventBus.getDefault().getStickyEvent(MetronomeDataEvent.class);
            if (metronomeDataEvent != null) {

                song = new Song();
                SongSection section = new SongSection();
                // An empty name is replaced by the placeholder string when OK is pressed.
                song.setName("");

                // isOnPreset chooses the loaded preset rhythm over the composed one.
                Rhythm rhythm = metronomeDataEvent.isOnPreset ? metronomeDataEvent.loadRhythm : metronomeDataEvent.composeRhythm;

                section.setNumerator(rhythm.getNumerator());
                section.setDenominator(rhythm.getDenominator());

                int[] accentIndexes = rhythm.getAccents();
                int[] subdivisionIndexes = rhythm.getSubdivisions();

                ArrayList<Integer> accents = new ArrayList<>();
                ArrayList<Integer> subdivisions = new ArrayList<>();

                // Copies one accent and one subdivision per beat. If an array is shorter than the
                // numerator, the exception is logged and the loop goes on. For example, with
                // numerator 4 and three accents, beat 3 throws at accents.add, so neither list
                // gets a value for that beat. If only the subdivisions array is short, the accent
                // is added but the subdivision is not, and the two lists end up with different
                // lengths.
                for (int i = 0; i < rhythm.getNumerator(); i++) {
                    try {
                        accents.add(accentIndexes[i]);
                        subdivisions.add(subdivisionIndexes[i]);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        SbLog.logToCloudNonFatalIssue("NewSongFragment", "onCreate() " + e.getMessage() + " numerator: " + rhythm.getNumerator() + " accents: " + Arrays.toString(rhythm.getAccents()));
                    }
                }

                section.setAccents(accents);
                section.setSubdivisions(subdivisions);
                section.setBpm(rhythm.getBpm());

                ArrayList<SongSection> sections = new ArrayList<>();
                sections.add(section);
                song.setSections(sections);
            }

        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_new_song, container, false);

        // The cast assumes the host is an AppCompatActivity that has a support action bar.
        if (editMode){
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.LIBRARY_NAVTITLE_EDIT_RHYTHM);
        } else{
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.LIBRARY_RHYTHM_BUBBLE_CREATE_RHYTHM);
        }

        listView = (AnimatedExpandableListView) v.findViewById(R.id.expandableListView);
        noteTypeface = FontUtils.INSTANCE.getNoteTypeface(v.getContext());
        accentTypeface = FontUtils.INSTANCE.getAccentTypeface(v.getContext());

        detailsView = (TextView) v.findViewById(R.id.detailsView);
        songNameView = (TextView) v.findViewById(R.id.songNameView);

        // The name view starts with the placeholder in both modes; onNameChanged replaces it
        // whenever the adapter calls it.
        songNameView.setText(getResources().getString((R.string.LIBRARY_CREATE_RHYTHM_NAME_PLACEHOLDER)));

        if (!editMode) {
            songNameView.setText(getResources().getString((R.string.LIBRARY_CREATE_RHYTHM_NAME_PLACEHOLDER)));
        }

        // The fragment is the adapter's listener; the song passed in is null when onCreate found
        // neither sticky event.
        adapter = new ExpandableListAdapter(this, song, noteTypeface, accentTypeface);
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long l) {

                // For example, with group 2 open, tapping group 3 expands 3, collapses 2 and sets
                // previousGroup to 3; tapping 3 again collapses it and sets previousGroup to -1.
                if (listView.isGroupExpanded(groupPosition)) {
                    listView.collapseGroupWithAnimation(groupPosition);
                    previousGroup = -1;
                } else {
                    listView.expandGroupWithAnimation(groupPosition);
                    if (previousGroup != -1) {
                        listView.collapseGroupWithAnimation(previousGroup);
                    }
                    previousGroup = groupPosition;
                }

                // Returning true consumes the click so the list's default expand and collapse
                // doesn't run on top of the animated one; only groups other than 0 hide the soft
                // keyboard.
                if (groupPosition == 0) return true;

                ActivityUtils.hideSoftKeyboard((AppCompatActivity) getActivity());
                return true;
            }
        });

        TextView okButton = (TextView) v.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                Song nuSong = adapter.getSong();
                String songName = nuSong.getName();
                // A null or empty name is replaced with the placeholder before saving.
                if (songName == null || songName.isEmpty()) {
                    nuSong.setName(ContextUtils.getStringRes(getContext(), R.string.LIBRARY_CREATE_RHYTHM_NAME_PLACEHOLDER));
                }

                // Edit mode replaces the song at the stored position; otherwise the song is saved
                // as new. Both branches finish the activity.
                if (editMode) {
                    ((SetlistOrSongActivity) getActivity()).getParseService().editParseSongLocally(nuSong, position);
                    getActivity().finish();
                } else {
                    ((SetlistOrSongActivity) getActivity()).getParseService().saveParseSongLocally(nuSong);
                    getActivity().finish();
                }

            }
        });

        ImageButton playButton = (ImageButton) v.findViewById(R.id.playButton);
        // Under Link no click listener is attached, so the preview controls stay off.
        if (isAbletonLinkEnabled || isAbletonLinkConnected){
            playButton.setEnabled(false);
            playButton.setAlpha(0.5f);
            playButton.setClickable(false);
        } else {

            playButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {

                    isPlaying = !isPlaying;

                    // The button's selected state tracks preview playback: an unselected button
                    // becomes selected and loads the song, and a selected one is cleared and stops
                    // the song.
                    if (!playButton.isSelected()) {

                        playButton.setSelected(true);

                        loadSongOnController();

                    } else {

                        playButton.setSelected(false);
                        ((SetlistOrSongActivity) getActivity()).stopSong();

                    }

                }
            });

        }

        // With false, the framework doesn't call onCreateOptionsMenu, so menu_add is not inflated
        // for this fragment.
        setHasOptionsMenu(false);

        return v;
    }

    /**
     * Starts playback of the first section only, whatever the number of sections. It logs and
     * returns without playing if the song is null, has no sections or has a null first section.
     */
    private void loadSongOnController() {

        Song nuSong = adapter.getSong();

        if (nuSong == null || nuSong.getSections() == null || nuSong.getSections().size() <= 0) {
            SbLog.loge(TAG, "song or sections are not valid");
            return;
        }

        SongSection songSection = nuSong.getSections().get(0);
        if (songSection == null) {
            SbLog.loge(TAG, "SongSection is null");
            return;
        }

        float bpm = songSection.getBpm();
        int numerator = songSection.getNumerator();
        int denominator = songSection.getDenominator();
        ArrayList<Integer> accents = songSection.getAccents();
        ArrayList<Integer> subdivisions = songSection.getSubdivisions();

        ((SetlistOrSongActivity) getActivity()).playSong(bpm, numerator, denominator, subdivisions, accents, true);

    }

    /**
     * Stops preview playback when the fragment goes away; under Link playback was never started
     * from here, so it is left alone.
     */
    @Override public void onDestroy() {
        super.onDestroy();

        if (!isAbletonLinkEnabled && !isAbletonLinkConnected) {
            ((SetlistOrSongActivity) getActivity()).stopSong();
        }
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_add, menu);
    }

    private void setTitleText(String text) {
        songNameView.setText(text);
    }

    /**
     * Builds the line "bpm | n/d | id | accents " with the note typeface over the identifier and
     * the accent typeface over the accent digits. If metaDetails has length m and the identifier
     * is "q", the note span covers [m, m+1). The accent span starts at m+4, skipping the " | "
     * separator. With accents [1,0,0,0] the accent string is "1 0 0 0 ", 8 characters, so that
     * span covers [m+4, m+12).
     */
    private void setDetailsText(int numerator, int denominator, float bpm, ArrayList<Integer> accents, String subdivIdentifier) {

        String detailsText;

        // "q" is used when the adapter passes no subdivision identifier.
        String denominatorIdentifier = "q";

        if (subdivIdentifier != null) {
            denominatorIdentifier = subdivIdentifier;
        }


        // Null accents fall back to the default accents for the numerator; an empty list gives an
        // empty accent string and a zero-length span.
        if (accents == null) {
            accents = RhythmUtilities.getDefaultAccents(numerator);
        }


        String metaDetails = RhythmUtilities.getBpmAsPresentableString(bpm) + " | " + numerator + "/" + denominator + " | ";
        StringBuilder accentBuilder = new StringBuilder();
        String accentString = "";

        for (int i = 0; i < accents.size(); i++) {
            accentBuilder.append(String.valueOf(accents.get(i))).append(" ");
            accentString = accentBuilder.toString();
        }

        detailsText = metaDetails + denominatorIdentifier + " | " + accentString;

        SpannableStringBuilder details = new SpannableStringBuilder(detailsText);
        details.setSpan(new CustomTypefaceSpan("", noteTypeface), metaDetails.length(), metaDetails.length() + denominatorIdentifier.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        details.setSpan(new CustomTypefaceSpan("", accentTypeface), metaDetails.length() + denominatorIdentifier.length() + 3,
                metaDetails.length() + denominatorIdentifier.length() + 3 + accentString.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        detailsView.setText(details);
    }

    /**
     * The SongDetailsListener methods below are called by the adapter whenever the user edits the
     * song.
     */
    @Override public void onDetailsChanged(int numerator, int denominator, float bpm, ArrayList<Integer> accents, String subdivIdentifier) {
        setDetailsText(numerator, denominator, bpm, accents, subdivIdentifier);
    }

    @Override public void onNameChanged(String name) {
        setTitleText(name);
    }

    /**
     * Only this callback checks the activity and service for null before forwarding; the other
     * callbacks assume both are present.
     */
    @Override public void onBPMChanged(float bpm) {
        if (!isAbletonLinkEnabled && !isAbletonLinkConnected) {
            if (getActivity() != null && ((SetlistOrSongActivity) getActivity()).getSBService() != null) {
                ((SetlistOrSongActivity) getActivity()).getSBService().setBpm(bpm, true);
            }
        }
    }

    @Override public void onTimeSignatureChanged(int numerator, int denominator) {
        if (!isAbletonLinkEnabled && !isAbletonLinkConnected) {
            ((SetlistOrSongActivity) getActivity()).getSBService().changeTimeSignature(numerator, denominator, true);
        }
    }

    @Override public void onAccentChange(int index, int accentState) {
        if (!isAbletonLinkEnabled && !isAbletonLinkConnected) {
            ((SetlistOrSongActivity) getActivity()).getSBService().changeAccent(index, accentState, true);
        }
    }

    /**
     * Plays a short preview of the changed subdivision for the given beat.
     */
    @Override public void onSubdivisionChange(int index, int subdivisionIndex, int subdivisionTick) {
        if (!isAbletonLinkEnabled && !isAbletonLinkConnected) {
            ((SetlistOrSongActivity) getActivity()).getSBService().preListenSubdivision(index, subdivisionIndex, subdivisionTick);
        }
    }

    /**
     * Shows the reset confirmation only when shake-to-reset is on, no dialog from here is already
     * showing and the fragment is attached to an activity.
     */
    public void handleShaking() {

        boolean isShakeFeatureEnabled = shakeToReset;
        boolean isFragmentActive = getActivity() != null;
        boolean isDialogAlreadyShowing = dialogIsShowing;

        if (isShakeFeatureEnabled && !isDialogAlreadyShowing && isFragmentActive) {

            AlertDialogWrapper.Builder alertDialog = new AlertDialogWrapper.Builder(getActivity());

            alertDialog.setTitle(getResources().getString(R.string.METRONOME_ALERT_TITLE_RESET_SHAKE));
            alertDialog.setMessage(getResources().getString(R.string.METRONOME_ALERT_MESSAGE_RESET_SHAKE));

            alertDialog.setPositiveButton(R.string.METRONOME_ALERT_RESET_SHAKE_AFFIRMATIVE, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {

                    // Builds a 4-beat default with accents [1,0,0,0] and subdivisions [1,1,1,1],
                    // then resets the song to 4/4 at 120 bpm.
                    ArrayList<Integer> accents = new ArrayList<Integer>();
                    ArrayList<Integer> subdivisions = new ArrayList<Integer>();
                    for (int i = 0; i < 4; i++) {
                        accents.add(0);
                        subdivisions.add(1);
                    }
                    accents.set(0, 1);
                    adapter.resetSong(4, 4, 120f, accents, subdivisions);

                }
            });


            alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    // Do nothing
                }
            });

            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override public void onShow(DialogInterface dialog) {
                    dialogIsShowing = true;
                }
            });

            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override public void onDismiss(DialogInterface dialog) {
                    dialogIsShowing = false;
                }
            });

            alertDialog.create().show();

        }

    }

}
