/*
 * Bound Android service that works on the Parse local datastore: it counts records, creates test
 * data, unpins records in bulk, migrates old ParseSong/ParseSection/ParseSetlist records into
 * Song/SongSection/Setlist, and saves, renames, edits and deletes songs and setlists. Most changes
 * run through findInBackground or pinInBackground callbacks and announce success by posting an
 * EventBus event; on failure they log or stay silent and post nothing. Saves that hit a name clash
 * rename the object with checkName and re-run themselves until the name is free. The migration
 * runs on its own thread and converts songs before setlists, because setlists are rebuilt from a
 * name-keyed map of the converted songs.
 */
package com.fendebex.pulse.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.fendebex.pulse.data.model.parseobjects.ParseSection;
import com.fendebex.pulse.data.model.parseobjects.ParseSetlist;
import com.fendebex.pulse.data.model.parseobjects.ParseSong;
import com.fendebex.pulse.data.model.parseobjects.Setlist;
import com.fendebex.pulse.data.model.parseobjects.Song;
import com.fendebex.pulse.data.model.parseobjects.SongSection;
import com.fendebex.pulse.ui.library.setlists.eventbus.AddedToSetlistEvent;
import com.fendebex.pulse.ui.library.setlists.eventbus.DeleteSetlistEvent;
import com.fendebex.pulse.ui.library.setlists.eventbus.NewSetlistEvent;
import com.fendebex.pulse.ui.library.songs.eventbus.DeleteSongEvent;
import com.fendebex.pulse.ui.library.songs.eventbus.NewSongEvent;
import com.fendebex.pulse.ui.library.songs.eventbus.RemoveSongEvent;
import com.fendebex.pulse.ui.library.songs.eventbus.SongUpdateEvent;
import com.fendebex.pulse.utilities.MeasureUtils;
import com.fendebex.pulse.utilities.datastore.ParseUtilities;
import com.obroro.ss.commons.util.SbLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ParseService extends Service {

    /**
     * Hands bound clients the service instance itself, so callers in the same process can call its
     * public methods directly.
     */
    public class LocalBinder extends Binder {
        public ParseService getService(){
            return ParseService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    /**
     * Set by convertOld2016SongsAndSetlists before it starts its worker thread and cleared by that
     * thread at the very end, so a second call made during a run returns without doing anything.
     */
    private boolean isUpdatingSetlists;
    /**
     * Reset to true at the start of each migration run; any failure on a single song or setlist
     * clears it, and the old records are then kept rather than unpinned.
     */
    private boolean conversionSucceeded;

    /**
     * The migration worker always passes true, including after a failed run, and calls this on its
     * own thread rather than the main thread.
     */
    public interface UpdateListener {
        void onUpdateFinished(boolean finished);
    }

    /**
     * Blocking count against the local datastore; any exception is logged and 0 is returned, so an
     * empty store and a failed query look the same. The four count methods below follow the same
     * pattern for the other classes.
     */
    public int getNumberOfOldSongs(){
        ParseQuery<ParseSong> query = ParseQuery.getQuery(ParseSong.class);
        query.fromLocalDatastore();
        int number = 0;
        try {
            number = query.count();
        } catch (Exception e) {
            SbLog.loge("an error occurred in getting number of old songs");
        }
        return number;
    }

    public int getNumberOfNewSongs() {
        ParseQuery<Song> query = ParseQuery.getQuery(Song.class);
        query.fromLocalDatastore();
        int number=0;
        try{
            number = query.count();
        } catch (Exception e) {
            SbLog.loge("an error occurred in getting number of  songs");
        }
        return number;
    }

    public int getNumberOfOldSetlists(){
        ParseQuery<ParseSetlist> query = ParseQuery.getQuery(ParseSetlist.class);
        query.fromLocalDatastore();
        int number=0;
        try{
            number = query.count();
        } catch (Exception e) {
            SbLog.loge("an error occured in getting number of old setlists");
        }
        return number;
    }

    public int getNumberOfNewSetlists(){
        ParseQuery<Setlist> query = ParseQuery.getQuery(Setlist.class);
        query.fromLocalDatastore();
        int number = 0;
        try{
            number = query.count();
        } catch (Exception e) {
            SbLog.loge("an error occured in getting number of new setlists");
        }
        return number;
    }

    public int getNumberOfOldSections(){
        ParseQuery<ParseSection> query = ParseQuery.getQuery(ParseSection.class);
        query.fromLocalDatastore();
        int number = 0;
        try{
            number = query.count();
        } catch (Exception e) {
            SbLog.loge("an error occured in getting number of old sections");
        }
        return number;
    }

    /**
     * Builds 100 songs named "Test Song 0" to "Test Song 99", each with one 4/8 section whose bpm
     * is 120 + j (120 to 219). Subdivisions start as [1] and then gain one 2 per beat, giving
     * [1,2,2,2,2], while accents get one 1 per beat, giving [1,1,1,1].
     */
    public void createTestParseSongs(){
        final ArrayList<ParseSong> songs = new ArrayList<>();
        for (int j=0; j<100; j++) {
            ParseSong parseSong = new ParseSong();
            parseSong.setName("Test Song " + j);
            ParseSection section = new ParseSection();
            ArrayList<Integer> subdivisions = new ArrayList<>();
            ArrayList<Integer> accents = new ArrayList<>();
            subdivisions.add(1);
            section.setBpm(j + 120);
            section.setNumerator(4);
            section.setDenominator(8);
            for (int i = 0; i < section.getNumerator(); ++i) {
                accents.add(1);
                subdivisions.add(2);
            }
            section.setAccents(accents);
            section.setSubdivisions(subdivisions);
            ArrayList<ParseSection> sections = new ArrayList<>();
            sections.add(section);
            parseSong.setSections(sections);
            songs.add(parseSong);
        }

        // On success this clears the setlists_updated flag in MY_PREFS, the same flag a finished
        // migration sets to true.
        Song.pinAllInBackground(songs,new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if(e==null){
                    SbLog.log("all songs are saved");
                    final SharedPreferences prefs =
                            getSharedPreferences("MY_PREFS", MODE_PRIVATE);
                    prefs.edit().putBoolean("setlists_updated",false).apply();
                }else{
                    SbLog.loge("exception in saving songs "+e.getMessage());
                }
            }
        });
    }

    public void createTestParseSetlists(int num) {
        final ArrayList<Setlist> setlists = new ArrayList<>();
        final ArrayList<ParseSong> songs = new ArrayList<>();
        ParseQuery<ParseSong> query = ParseQuery.getQuery(ParseSong.class);
        query.fromLocalDatastore();
        query.setLimit(10);
        query.findInBackground(new FindCallback<ParseSong>() {
            @Override
            public void done(List<ParseSong> list, ParseException e) {
                songs.addAll(list);

                // Runs inside the find callback, so the pin starts only after the song query has
                // returned.
                Setlist.pinAllInBackground(setlists, new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            SbLog.log("all setlists are saved");
                        } else {
                            SbLog.loge("an error has occured "+ e.getMessage());
                        }
                    }
                });
            }
        });
    }

    /**
     * Blocking find-and-unpin of every old setlist, called by the migration only after it fully
     * succeeds. unpinAll is a static ParseObject method, so the class it is called through does
     * not limit which objects get unpinned.
     */
    public void deleteAllOldSetlists(){
        ParseQuery<ParseSetlist> query = ParseQuery.getQuery(ParseSetlist.class);
        query.fromLocalDatastore();
        query.setLimit(-1);
        try {
            List<ParseSetlist> songs = query.find();
            ParseSong.unpinAll(songs);
        } catch (ParseException e) {
            SbLog.loge("Errror when finding old setlists while trying to delete them: "+e.getMessage());
        }
    }

    /**
     * Blocking; the migration calls this after a fully successful run, before it deletes the old
     * setlists.
     */
    public void deleteAllOldParseSongs(){
        ParseQuery<ParseSong> query = ParseQuery.getQuery(ParseSong.class);
        query.fromLocalDatastore();
        query.setLimit(-1);
        try {
            List<ParseSong> songs = query.find();
            ParseSong.unpinAll(songs);
        } catch (ParseException e) {
            SbLog.loge("Errror when finding new songs: "+e.getMessage());
        }
    }

    public void deleteAllNewSongs(){
        ParseQuery<Song> query = ParseQuery.getQuery(Song.class);
        query.fromLocalDatastore();
        query.setLimit(-1);
        try {
            List<Song> songs = query.find();
            Song.unpinAll(songs);
        } catch (ParseException e) {
            SbLog.loge("Errror when finding new songs: "+e.getMessage());
        }
    }

    /**
     * Unpins every old setlist whose name matches exactly, so duplicates are all removed, each in
     * its own background call. Query errors and unpin errors only skip the log line, and no event
     * is posted.
     */
    public void deleteParseSetlistWithName(String setlistName) {
        ParseQuery<ParseSetlist> query =ParseQuery.getQuery(ParseSetlist.class);
        query.fromLocalDatastore();
        query.whereEqualTo("name",setlistName);
        query.findInBackground(new FindCallback<ParseSetlist>() {
            @Override
            public void done(List<ParseSetlist> list, ParseException e) {
                if(list!=null&&e==null&&list.size()!=0){
                    int index = 0;
                    while (index<list.size()){
                        ParseSetlist object = list.get(index);
                        object.unpinInBackground(new DeleteCallback() {
                            @Override
                            public void done(ParseException e) {
                                if(e==null){
                                    SbLog.log("setlist deleted");
                                }
                            }
                        });

                        index++;
                    }
                }
            }
        });
    }
    /**
     * Starts the one-time migration on a new thread unless a run is already in progress. Old
     * records are unpinned only when song conversion returned a map and conversionSucceeded is
     * still true. The listener call and setlists_updated = true happen on every path, so a failed
     * run is still marked as done.
     */
    public void convertOld2016SongsAndSetlists(final UpdateListener updateListener) {
        final SharedPreferences prefs = getSharedPreferences("MY_PREFS",MODE_PRIVATE);
        // The check and the set both happen on the caller's thread before the worker starts.
        if(!isUpdatingSetlists){
            isUpdatingSetlists=true;
        }else{
            SbLog.log("setlists are already being updated");
            return;
        }
        Thread newSetlistsThread = new Thread(){
            @Override
            public void run(){
                // Must be reset here because the field keeps its value from any earlier run.
                conversionSucceeded = true;
                HashMap<String,Song> convertedSongs = convertOldSongsToNew();
                // A null map means the old-song query or the bulk pin failed, so setlists are not
                // converted.
                if (convertedSongs != null) {
                    convertOldSetlists(convertedSongs);
                }
                if (convertedSongs != null && conversionSucceeded) {
                    deleteAllOldParseSongs();
                    deleteAllOldSetlists();
                }
                updateListener.onUpdateFinished(true);
                prefs.edit().putBoolean("setlists_updated",true).apply();
                // Cleared last, so a new call can start only after the listener has been told and
                // the flag has been written.
                isUpdatingSetlists = false;
            }
        };

        newSetlistsThread.start();
    }

    /**
     * Blocking. Each old song is fetched, and only its first section is copied into a new Song
     * with one SongSection (numerator, denominator, subdivisions, accents, bpm). A song that fails
     * to fetch or has no sections is skipped and clears conversionSucceeded. Returns null if the
     * query or the final pin fails; otherwise it returns the map, which may be empty.
     */
    private HashMap<String,Song> convertOldSongsToNew() {
        HashMap<String,Song> convertedSongs = new HashMap<>();
        final ArrayList<Song> songs = new ArrayList<>();
        ParseQuery<ParseSong> query = ParseQuery.getQuery(ParseSong.class);
        query.fromLocalDatastore();
        query.setLimit(-1);
        try {
            List<ParseSong> oldSongs = query.find();
            if (oldSongs != null) {
                for (int i = 0; i < oldSongs.size(); i++) {
                    ParseSection oldSection = null;
                    ParseSong oldSong=null;
                    try {
                        oldSong = oldSongs.get(i);
                        oldSong.fetchFromLocalDatastore();
                    }catch (Exception e){
                        SbLog.loge("Error in fetching local song "+i);
                        conversionSucceeded = false;
                        continue;
                    }
                    try{
                        // get(0) throws when the song has no sections; the catch below then logs
                        // it, marks failure and moves on to the next song.
                        oldSection = (ParseSection) oldSong.getSections().get(0);
                        oldSection.fetchFromLocalDatastore();
                        Song newSong = new Song();
                        SongSection newSection = new SongSection();
                        newSong.setName(oldSong.getName());
                        ArrayList<SongSection> newSections = new ArrayList<>();
                        newSection.setNumerator(oldSection.getNumerator());
                        newSection.setDenominator(oldSection.getDenominator());
                        newSection.setSubdivisions(oldSection.getSubdivisions());
                        newSection.setAccents(oldSection.getAccents());
                        newSection.setBpm(oldSection.getBpm());
                        newSection.setLength(-1);
                        newSections.add(newSection);
                        newSong.setSections(newSections);
                        songs.add(newSong);
                        // Keyed by name: if two old songs share a name, both new songs are pinned,
                        // but the map keeps only the later one, so setlists will point to that
                        // one.
                        convertedSongs.put(newSong.getName(),newSong);
                    }catch (Exception e){
                        SbLog.loge("Error in fetching local section "+i+e.getMessage());
                        conversionSucceeded = false;
                    }
                }
                try {
                    // All converted songs are pinned in one blocking call. If it fails, null is
                    // returned, so the caller skips setlists and deletion even though each song
                    // was converted.
                    Song.pinAll(songs);
                }catch (Exception e){
                    SbLog.loge("Error in saving new songs "+ e.getMessage());
                    return null;
                }
            } else {
                return null;
            }
        } catch (ParseException e) {
            SbLog.loge("Error in converting songs "+e);
            return null;
        }
        return convertedSongs;
    }

    /**
     * Rebuilds each old setlist as a Setlist with its name, position, image bytes when present,
     * and its songs mapped by name through convertedSongs. A setlist that fails to fetch is
     * skipped and clears conversionSucceeded while the others carry on; the ones built are pinned
     * together at the end.
     */
    private void convertOldSetlists(HashMap<String,Song> convertedSongs) {
        ParseQuery<ParseSetlist> oldSetlistsQuery = ParseQuery.getQuery(ParseSetlist.class);
        oldSetlistsQuery.fromLocalDatastore();
        oldSetlistsQuery.setLimit(-1);

        final ArrayList<Setlist> setlists = new ArrayList<>();
        // Stays null if the find fails, in which case nothing is built or pinned.
        List<ParseSetlist> oldSetlists = null;
        try {
            oldSetlists = oldSetlistsQuery.find();
        } catch (ParseException e) {
            SbLog.loge("Error in finding old setlists");
            conversionSucceeded = false;
        }
        if (oldSetlists != null) {
            for (int i = 0; i < oldSetlists.size(); i++) {
                ParseSetlist oldSetlist = oldSetlists.get(i);
                try {
                    oldSetlist.fetchFromLocalDatastore();
                    Setlist setlist = new Setlist();
                    setlist.setName(oldSetlist.getName());
                    setlist.setPosition(oldSetlist.getPosition());
                    byte[] imageBytes = oldSetlist.getImageData();
                    if (imageBytes != null) {
                        setlist.setImageFile(imageBytes);
                    }
                    ArrayList<ParseSong> songs = oldSetlist.getSongs();
                    ArrayList<Song> newSongs = new ArrayList<>();
                    for (int j = 0; j < songs.size(); j++) {
                        ParseSong song = songs.get(j);
                        try {
                            song.fetchFromLocalDatastore();
                            // Songs are matched by name alone; an old song whose name is not in
                            // the map, because its conversion failed, is dropped from the new
                            // setlist.
                            if(convertedSongs.get(song.getName())!=null){
                                newSongs.add(convertedSongs.get(song.getName()));
                            }
                        } catch (ParseException e) {
                            SbLog.loge("Error in fetching old song in setlist "+e.getMessage());
                            conversionSucceeded = false;
                        }
                    }
                    // A setlist with no matched songs is pinned without setSongs being called.
                    if (newSongs.size() > 0) {
                        setlist.setSongs(newSongs);
                    }

                    setlists.add(setlist);
                } catch (ParseException e) {
                    SbLog.loge("Error in fetching oldSetlist "+e.getMessage());
                    conversionSucceeded = false;
                }
            }
            try {
                Setlist.pinAll(setlists);
            } catch (ParseException e) {
                SbLog.loge("Error when pining all Setlists "+e.getMessage());
                conversionSucceeded = false;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same binder instance.
        return mBinder;
    }

    /**
     * Queries for a setlist with the same name. If one exists, the name is passed through
     * checkName and the method calls itself again, e.g. "Gig" becomes "Gig(1)" and then "Gig(2)"
     * if that is taken too. Once the name is free, it sets position and author, pins, and posts
     * NewSetlistEvent only if the pin succeeds.
     */
    public void saveSetlistLocally(final Setlist setlist){
        ParseQuery<Setlist> query = ParseQuery.getQuery(Setlist.class);
        query.fromLocalDatastore();
        query.whereEqualTo("name",setlist.getName());
        query.findInBackground(new FindCallback<Setlist>() {
            @Override
            public void done(List<Setlist> list, ParseException e) {
                if(e==null&&list!=null&&list.size()>0){
                    setlist.setName(checkName(list.get(0).getName()));
                    saveSetlistLocally(setlist);
                }else{
                    int position = 0;
                    // With no query error the stored position goes up by one (3 becomes 4); on a
                    // query error it is reset to 0.
                    if(e==null&&setlist!=null){
                        position=setlist.getPosition()+1;
                    }
                    setlist.setPosition(position);
                    String setlistAuthor = setlist.getAuthor();
                    // An author already set is kept; otherwise the registered user's full name is
                    // used, or "unknown author".
                    if(setlistAuthor==null){
                        if(ParseUtilities.INSTANCE.isRegistered()){
                            setlistAuthor = ParseUtilities.INSTANCE.getUserCompleteName();
                        }else{
                            setlistAuthor = "unknown author";
                        }
                    }
                    setlist.setAuthor(setlistAuthor);
                    setlist.pinInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if(e==null){
                                EventBus.getDefault().post(new NewSetlistEvent(setlist));
                            }
                        }
                    });

                }
            }
        });
    }

    /**
     * Renames by re-querying for the target name and retrying with checkName until the name is
     * free, then pins and posts NewSetlistEvent.
     */
    public void editSetlistNameLocally(final Setlist setlist, final String name) {
        ParseQuery<Setlist> query = ParseQuery.getQuery(Setlist.class);
        query.fromLocalDatastore();
        query.whereEqualTo("name",name);
        query.findInBackground(new FindCallback<Setlist>() {
            @Override
            public void done(List<Setlist> list, ParseException e) {
                // If the results include this setlist itself, one match is allowed, so renaming a
                // setlist to the name it already has does not count as a clash.
                if(e==null&&list!=null&&list.size()>(list.contains(setlist)?1:0)){
                    editSetlistNameLocally(setlist,checkName(list.get(0).getName()));
                }else{
                    setlist.setName(name);
                    setlist.pinInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if(e==null) {
                                EventBus.getDefault().post(new NewSetlistEvent(setlist));
                            }
                        }
                    });
                }
            }
        });

    }

    /**
     * Pins an edited song and posts SongUpdateEvent with the caller's position.
     */
    public void editParseSongLocally(final Song song, final int position) {
        ParseQuery<Song> query = ParseQuery.getQuery(Song.class);
        query.fromLocalDatastore();
        query.whereEqualTo("name",song.getName());
        query.findInBackground(new FindCallback<Song>() {
            @Override
            public void done(List<Song> list, ParseException e) {
                // Only more than one match counts as a clash, so a single match (for example the
                // song itself, already saved under this name) is pinned without renaming.
                if(e==null&&list!=null&&list.size()>1){
                    song.setName(checkName(list.get(0).getName()));
                    editParseSongLocally(song,position);
                }else{
                    song.pinInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if(e==null) {
                                EventBus.getDefault().post(new SongUpdateEvent(song, position));
                            }
                        }
                    });
                }
            }
        });

    }

    /**
     * Any existing song with the same name triggers a rename and a retry, e.g. "Intro" becomes
     * "Intro(1)"; NewSongEvent is posted only after a successful pin.
     */
    public void saveParseSongLocally(final Song song){
        ParseQuery<Song> query = ParseQuery.getQuery(Song.class);
        query.fromLocalDatastore();
        query.whereEqualTo("name",song.getName());
        query.findInBackground(new FindCallback<Song>() {
            @Override
            public void done(List<Song> list, ParseException e) {
                if(e==null&&list!=null&&list.size()>0){
                    song.setName(checkName(list.get(0).getName()));
                    saveParseSongLocally(song);
                }else{
                    song.pinInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if(e==null) {
                                EventBus.getDefault().post(new NewSongEvent(song));
                            }
                        }
                    });
                }
            }
        });
    }

    public void deleteSetlist(final Setlist setlist, final int position){
        // The DeleteSetlistEvent, with the caller's position, is posted only if the unpin
        // succeeds.
        setlist.unpinInBackground(new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                if(e==null) {
                    EventBus.getDefault().post(new DeleteSetlistEvent(setlist,position));
                }
            }
        });
    }

    /**
     * Appends to the list returned by getSongs and sets it back on the setlist.
     */
    public void addToSetlist(final Setlist setlist, final ArrayList<Song> addedSongs,
                             boolean canResendEvent){
        ArrayList<Song> currentSongs = setlist.getSongs();
        currentSongs.addAll(addedSongs);
        setlist.setSongs(currentSongs);
        // When false, the setlist is pinned and a normal event is posted after success. When true,
        // nothing is pinned here and a sticky event is posted at once, which EventBus keeps and
        // also delivers to subscribers that register later.
        if(!canResendEvent){
            setlist.pinInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if(e==null) {
                        EventBus.getDefault().post(new AddedToSetlistEvent(setlist, addedSongs));
                    }else{
                        SbLog.loge("adding to setlist failed "+ e.getMessage());
                    }
                }
            });
        }else {
            EventBus.getDefault().postSticky(new AddedToSetlistEvent(setlist,addedSongs));
        }
    }

    public void removeSong(final Setlist setlist, final Song song, final int position){
        ArrayList<Song> songs= setlist.getSongs();
        // ArrayList.remove(Object) removes only the first equal entry, so a song listed twice
        // stays once.
        songs.remove(song);
        setlist.setSongs(songs);
        setlist.pinInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if(e==null){
                    EventBus.getDefault().post(new RemoveSongEvent(song,position));
                }
            }
        });
    }

    /**
     * Finds every setlist whose songs array holds this song, removes it, and starts a background
     * pin for each without waiting for it. It then unpins the song and posts DeleteSongEvent on
     * success, so the event can come before the setlist pins finish. On a query error nothing is
     * changed.
     */
    public void deleteSong(final Song song,final int position){

        ArrayList<Song> songs = new ArrayList<>();
        songs.add(song);
        ParseQuery<Setlist> setlistQuery = ParseQuery.getQuery(Setlist.class);
        setlistQuery.fromLocalDatastore();
        setlistQuery.whereContainedIn("songs",songs);
        setlistQuery.findInBackground(new FindCallback<Setlist>() {
            @Override
            public void done(List<Setlist> list, ParseException e) {
                if (e == null) {
                    for (Setlist createdSetlist : list) {
                        ArrayList<Song> setlistSongs = createdSetlist.getSongs();
                        setlistSongs.remove(song);
                        createdSetlist.setSongs(setlistSongs);
                        createdSetlist.pinInBackground();
                    }
                    song.unpinInBackground(new DeleteCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                EventBus.getDefault().post(new DeleteSongEvent(song,position));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Same steps as deleteSong, except each setlist is pinned synchronously inside the callback.
     * So all setlist updates finish before the song is unpinned; a failed setlist pin is ignored.
     */
    public void removeFromSetlistsAndDeleteSong(final Song song, final int position){

        ArrayList<Song> songs = new ArrayList<>();
        songs.add(song);
        ParseQuery<Setlist> setlistQuery = ParseQuery.getQuery(Setlist.class);
        setlistQuery.fromLocalDatastore();
        setlistQuery.whereContainedIn("songs",songs);
        setlistQuery.findInBackground(new FindCallback<Setlist>() {
            @Override
            public void done(List<Setlist> list, ParseException e) {
                if (e == null) {
                    for (Setlist createdSetlist : list) {
                        ArrayList<Song> setlistSongs = createdSetlist.getSongs();
                        setlistSongs.remove(song);
                        createdSetlist.setSongs(setlistSongs);
                        try{
                            createdSetlist.pin();
                        }catch (ParseException e1){

                        }
                    }
                    song.unpinInBackground(new DeleteCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                EventBus.getDefault().post(new DeleteSongEvent(song,position));
                            }
                        }
                    });
                }
            }
        });
    }

    // Appends "(1)" to the name, or increments an existing numeric "(n)" suffix
    public String checkName(String name){
        // Worked cases: "Set" has no ')' at the end and becomes "Set(1)"; "Song(2)" has '(' at 4
        // and "2" between the brackets, so it becomes "Song(3)"; "Song(x)" has non-numeric content
        // and becomes "Song(x)(1)".
        char[] chars=name.toCharArray();
        int length=name.length();
        if(chars[length-1]==')'){
            int beginIndex=name.lastIndexOf('(');
            // A trailing ')' with no '(' anywhere, e.g. "a)", just gets "(1)" appended.
            if(beginIndex==-1){
                return name+"(1)";
            }else if(length>2){
                String numIn = name.substring(beginIndex+1,length-1);
                if(MeasureUtils.isNumeric(numIn)){
                    return name.substring(0,beginIndex)+"("+(Integer.parseInt(String.valueOf(numIn))+1)+")";
                }
                return name+"(1)";
            }else{
                return name+"(1)";
            }
        }else{
            return name+"(1)";
        }
    }

}
