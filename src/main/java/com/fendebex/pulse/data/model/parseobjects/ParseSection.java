/*
 * A Parse object holding one section of a song: tempo, time signature, length, position, and
 * accent and subdivision integer lists, with helpers that turn those lists into int arrays.
 */
package com.fendebex.pulse.data.model.parseobjects;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.fendebex.pulse.utilities.RhythmUtilities;

import java.util.ArrayList;

@ParseClassName("ParseSection")
public class ParseSection extends ParseObject {

	public static final String ACCENTS = "accents";
	public static final String BPM = "bpm";
	public static final String NUMERATOR = "numerator";
	public static final String DENOMINATOR = "denominator";
	public static final String LENGTH = "length";
	public static final String POSITION = "position";
	public static final String SUBDIVISIONS = "subdivisions";

	public ParseSection() {
	}

	public void setBpm(float bpm) {
		// The tempo is stored as whatever RhythmUtilities.getBpmWithOnlyOneDecimalPoint returns,
		// not the raw argument.
		put(BPM, RhythmUtilities.getBpmWithOnlyOneDecimalPoint(bpm));
	}

	public float getBpm() {
		// Read through getNumber and floatValue because the stored value may come back as any
		// Number subtype.
		return getNumber(BPM).floatValue();
	}

	public void setNumerator(int numerator) {
		put(NUMERATOR, numerator);
	}

	public int getNumerator() {
		return getInt(NUMERATOR);
	}

	public void setDenominator(int denominator) {
		put(DENOMINATOR, denominator);
	}

	public int getDenominator() {
		return getInt(DENOMINATOR);
	}

	public void setLength(int length) {
		put(LENGTH, length);
	}

	public int getLength() {
		return getInt(LENGTH);
	}

	public void setPosition(int position) {
		put(POSITION, position);
	}

	public int getPosition() {
		return getInt(POSITION);
	}


	public void setAccents(ArrayList<Integer> accents) {
		put(ACCENTS, accents);
	}

	public ArrayList<Integer> getAccents() {
		// A raw cast of the stored list; unlike the array helpers below, it builds nothing new.
		return (ArrayList) getList(ACCENTS);
	}

	public void setSubdivisions(ArrayList<Integer> subdivisions) {
		put(SUBDIVISIONS, subdivisions);
	}

	public ArrayList<Integer> getSubdivisions() {
		return (ArrayList) getList(SUBDIVISIONS);
	}

	public int[] getAccentsArray() {
		// Each element is unboxed into a new int array, so a null element throws
		// NullPointerException; for example [2, 1, 1] becomes {2, 1, 1}.
		ArrayList<Integer> arrayList = (ArrayList) getList(ACCENTS);
		int[] intArray = new int[arrayList.size()];
		for (int i = 0; i < intArray.length; i++) {
			intArray[i] = arrayList.get(i);
		}
		return intArray;
	}

	public int[] getSubdivisionsArray() {
		ArrayList<Integer> arrayList = (ArrayList) getList(SUBDIVISIONS);
		int[] intArray = new int[arrayList.size()];
		for (int i = 0; i < intArray.length; i++) {
			intArray[i] = arrayList.get(i);
		}
		return intArray;
	}

}
