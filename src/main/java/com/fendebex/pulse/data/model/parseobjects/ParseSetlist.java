/*
 * A Parse object for a named setlist with an ordered song list, position, author and raw image
 * bytes, plus a selected song index.
 */
package com.fendebex.pulse.data.model.parseobjects;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Collection;

@ParseClassName("ParseSetlist")
public class ParseSetlist extends ParseObject {
	public static final String SONGS = "songs";
	public static final String NAME = "name";
	public static final String POSITION = "position";
	public static final String AUTHOR = "author";
	public static final String IMAGE_DATA = "imageData";


	/**
	 * Local to this Java object and written to no Parse field, so every new instance starts at 0.
	 */
	private int selectedIndex = 0;

	public ParseSetlist() {
	}

	public void setName(String name) {
		put(NAME, name);
	}

	public String getName() {
		return getString(NAME);
	}


	public void setSongs(ArrayList<ParseSong> songs) {
		put(SONGS, songs);
	}

	public ArrayList<ParseSong> getSongs() {
		// Returns a new list on each call, so adding or removing songs in it leaves the stored
		// field unchanged; call setSongs to store changes.
		return new ArrayList<ParseSong>((Collection) getList(ParseSetlist.SONGS));
	}

	public void setPosition(int position) {
		put(POSITION, position);
	}

	public int getPosition() {
		return getInt(POSITION);
	}

	public void setAuthor(String author) {
		put(ParseSetlist.AUTHOR, author);
	}

	public String getAuthor() {
		return getString(ParseSetlist.AUTHOR);
	}

	public void setImageData(byte[] data) {
		put(IMAGE_DATA, data);
	}

	public byte[] getImageData() {
		return getBytes(IMAGE_DATA);
	}


	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public ParseSong getSelectedSong() {
		// An empty list gives null, and an index past the end makes ArrayList.get throw.
		if (getSongs().size() > 0) {
			return getSongs().get(selectedIndex);
		}
		return null;
	}

}
