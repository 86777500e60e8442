/*
 * A Parse object for a named song holding its ordered list of ParseSection objects.
 */
package com.fendebex.pulse.data.model.parseobjects;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.ArrayList;

@ParseClassName("ParseSong")
public class ParseSong extends ParseObject {

	public static final String SECTIONS = "sections";
	public static final String NAME = "name";

	public ParseSong() {
	}


	/**
	 * Returns the name, so views that show an object through toString display the song name.
	 */
	public String toString() {
		return getName();
	}


	public void setName(String name) {
		put(NAME, name);
	}

	public String getName() {
		return getString(NAME);
	}


	public void setSections(ArrayList<ParseSection> sections) {
		put(SECTIONS, sections);
	}

	public ArrayList<ParseSection> getSections() {
		return (ArrayList) getList(SECTIONS);
	}

}
