/*
 * A Parse object holding either a whole setlist or a single song, with its songs stored in one
 * list field and a selected position kept beside them.
 */
package com.fendebex.pulse.data.model.parseobjects;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Collection;

@ParseClassName("LoadedParseSetlist")
public class LoadedParseSetlist extends ParseObject {

    public static final String SETLIST = "setlist";
    public static final String SONGS = "songs";
    public static final String NAME = "name";

    /**
     * Kept only in this Java object and not put into any Parse field, so it is not saved with the
     * songs.
     */
    private int selectedIndex = 0;

    public void setSetList(Setlist list) {
        setSongs(list.getSongs());
        put(SETLIST, list);
    }

    public Setlist getSetlist() {
        return (Setlist) get(SETLIST);
    }

    private void setSongs(ArrayList<Song> songs) {
        put(SONGS, songs);
    }

    public void setSong(Song song) {
        ArrayList<Song> songs = new ArrayList<>();
        songs.add(song);
        put(SONGS, songs);
        // Removing the setlist makes getName return null for a single-song entry.
        remove(SETLIST);
    }

    public ArrayList<Song> getSongs() {
        return new ArrayList<Song>((Collection) getList(SONGS));
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public Song getSelectedSong() {
        // getSongs builds a new list on each call, and an index outside that list makes
        // ArrayList.get throw.
        if (getSongs().size() > 0) {
            return getSongs().get(selectedIndex);
        }
        return null;
    }

    public String getName() {
        if (has(SETLIST)) {
            return getSetlist().getName();
        }
        return null;
    }

}
