package com.fendebex.pulse.utilities;

import android.content.res.Resources;

import com.fendebex.pulse.data.model.parseobjects.Song;
import com.fendebex.pulse.data.model.parseobjects.SongSection;
import com.obroro.fendebex.R;
import com.obroro.ss.commons.util.SbLog;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class RhythmUtilities {

    /**
     * The order of additions sets the order of the list. Every call builds new Song and
     * SongSection objects, so callers can change them without affecting later calls.
     */
    public static ArrayList<Song> createDefaultRhythms() {
        ArrayList<Song> defaultSongList = new ArrayList<>();

        // 1
        Song basicDrumsSong = RhythmUtilities.buildBasicDrumsSong();
        defaultSongList.add(basicDrumsSong);

        // 2
        Song claveSong = RhythmUtilities.buildClaveSong();
        defaultSongList.add(claveSong);

        // 3
        Song reverseClaveSong = RhythmUtilities.buildReverseClaveSong();
        defaultSongList.add(reverseClaveSong);

        // 4
        Song waltz = RhythmUtilities.buildWaltzSong();
        defaultSongList.add(waltz);

        // 5
        Song shuffle = RhythmUtilities.buildShuffleSong();
        defaultSongList.add(shuffle);

        return defaultSongList;
    }

    /**
     * In every default song, the accent list and the subdivision list each hold exactly one entry
     * per beat of the numerator. Here that is eight entries for a numerator of 8.
     */
    static Song buildBasicDrumsSong() {
        // Accents
        ArrayList<Integer> accents = new ArrayList<>();
        for (int accent : new int[]{2, 0, 3, 0, 1, 1, 3, 0}) {
            accents.add(accent);
        }

        // Subdivisions
        ArrayList<Integer> subdivisions = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            subdivisions.add(1);
        }

        // Song Section
        SongSection ss1 = new SongSection();
        ss1.setNumerator(8);
        ss1.setDenominator(4);
        ss1.setAccents(accents);
        ss1.setSubdivisions(subdivisions);
        ss1.setBpm(160f);

        // Song Section List
        ArrayList<SongSection> songSectionList = new ArrayList<>();
        songSectionList.add(ss1);

        // Song Object
        Song basicDrums = new Song();
        basicDrums.setName("Basic Drums");
        basicDrums.setSections(songSectionList);

        return basicDrums;
    }

    static Song buildClaveSong() {
        // Accents
        ArrayList<Integer> accents = new ArrayList<>();
        for (int accent : new int[]{2, 1, 1, 0, 0, 1, 1, 0}) {
            accents.add(accent);
        }

        // Subdivisions
        ArrayList<Integer> subdivisions = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            subdivisions.add(1);
        }

        // Song Section
        SongSection ss1 = new SongSection();
        ss1.setNumerator(8);
        ss1.setDenominator(8);
        ss1.setAccents(accents);
        ss1.setSubdivisions(subdivisions);
        ss1.setBpm(140f);

        // Song Section List
        ArrayList<SongSection> songSectionList = new ArrayList<>();
        songSectionList.add(ss1);

        // Song Object
        Song claveSong = new Song();
        claveSong.setName("Clave");
        claveSong.setSections(songSectionList);

        return claveSong;
    }

    static Song buildReverseClaveSong() {
        // Accents
        ArrayList<Integer> accents = new ArrayList<>();
        for (int accent : new int[]{0, 1, 1, 0, 0, 2, 1, 1}) {
            accents.add(accent);
        }

        // Subdivisions
        ArrayList<Integer> subdivisions = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            subdivisions.add(1);
        }

        // Song Section
        SongSection ss1 = new SongSection();
        ss1.setNumerator(8);
        ss1.setDenominator(8);
        ss1.setAccents(accents);
        ss1.setSubdivisions(subdivisions);
        ss1.setBpm(140f);

        // Song Section List
        ArrayList<SongSection> songSectionList = new ArrayList<>();
        songSectionList.add(ss1);

        // Song Object
        Song reverseClaveSong = new Song();
        reverseClaveSong.setName("Reverse Clave");
        reverseClaveSong.setSections(songSectionList);

        return reverseClaveSong;
    }

    static Song buildShuffleSong() {
        // Accents
        ArrayList<Integer> accents = new ArrayList<>();
        for (int accent : new int[]{1, 2, 1, 2}) {
            accents.add(accent);
        }

        // Subdivisions
        ArrayList<Integer> subdivisions = new ArrayList<>();
        // Each of the four beats gets subdivision 12 instead of the 1 used by the other default
        // songs. The accent list still holds one entry per beat.
        for (int i = 0; i < 4; i++) {
            subdivisions.add(12);
        }

        // Song Section
        SongSection ss1 = new SongSection();
        ss1.setNumerator(4);
        ss1.setDenominator(4);
        ss1.setAccents(accents);
        ss1.setSubdivisions(subdivisions);
        ss1.setBpm(80f);

        // Song Section List
        ArrayList<SongSection> songSectionList = new ArrayList<>();
        songSectionList.add(ss1);

        // Song Object
        Song shuffle = new Song();
        shuffle.setName("Shuffle");
        shuffle.setSections(songSectionList);

        return shuffle;
    }

    static Song buildWaltzSong() {
        // Accents
        ArrayList<Integer> accents = new ArrayList<>();
        for (int accent : new int[]{2, 1, 1}) {
            accents.add(accent);
        }

        // Subdivisions
        ArrayList<Integer> subdivisions = new ArrayList<>();
        // The three subdivisions match the three accents and the numerator of 3.
        for (int i = 0; i < 3; i++) {
            subdivisions.add(1);
        }

        // Song Section
        SongSection ss1 = new SongSection();
        ss1.setNumerator(3);
        ss1.setDenominator(4);
        ss1.setAccents(accents);
        ss1.setSubdivisions(subdivisions);
        ss1.setBpm(120f);

        // Song Section List
        ArrayList<SongSection> songSectionList = new ArrayList<>();
        songSectionList.add(ss1);

        // Song Object
        Song shuffle = new Song();
        shuffle.setName("Waltz");
        shuffle.setSections(songSectionList);

        return shuffle;
    }

    /**
     * The list stops at the length of Constants.DEFAULT_ACCENTS. A numerator above that gives
     * fewer accents than getDefaultSubdivisions gives subdivisions for the same numerator. A
     * negative numerator throws IllegalArgumentException from the ArrayList capacity, and zero
     * gives an empty list.
     */
    public static ArrayList<Integer> getDefaultAccents(int numerator) {
        ArrayList<Integer> accents = new ArrayList<>(numerator);

        for (int i = 0; i < numerator && i < Constants.DEFAULT_ACCENTS.length; i++) {
            accents.add(Constants.DEFAULT_ACCENTS[i]);
        }

        return accents;
    }

    /**
     * One subdivision of 1 per beat, for example [1, 1, 1] for 3. Collections.nCopies throws
     * IllegalArgumentException for a negative count.
     */
    public static ArrayList<Integer> getDefaultSubdivisions(int numerator) {
        ArrayList<Integer> subdivisions = new ArrayList<>(Collections.nCopies(numerator, 1));

        return subdivisions;
    }

    /**
     * Array form of getDefaultSubdivisions. A negative numerator throws
     * NegativeArraySizeException.
     */
    public static int[] getDefaultSubdivisionsArray(int numerator) {
        int[] subdivisions = new int[numerator];
        Arrays.fill(subdivisions, 1);

        return subdivisions;
    }

    /**
     * Each array has 15 entries, and the order of entries must match the identifiers in
     * getSubdivisionIdentifierForString. Index 0 to 6 hold identifiers 1 to 7, index 7 holds
     * identifier 15, and index 8 to 14 hold identifiers 8 to 14. Reordering any entry breaks the
     * round trip through getStringForDenominatorAndSubdivisionIdentifier. A new array is built on
     * every call.
     */
    public static String[] getSubdivisionsStringArrayForDenominator(int denominator) {
        String[] availableSubdivisionsArray;

        //switch is here so easier to differentiate between all the possible denominators
        switch (denominator) {
            case 1:
                availableSubdivisionsArray = new String[] {
                        "w", // whole note
                        "hh", // 2 half notes
                        "Hh", // half note, half-rest
                        "hDD\u0217\u0160h\u0217hS", // 2 w/dotted quarter-note as 3rd note
                        "HDD\u0217\u0160h\u0217hS", // dotted half note, quarter notes x2
                        "hDD\u0217\u0160HhS", // 3rd note as dotted half
                        "hDD\u0217\u0160hHS", // half-rest as 3rd note in triplet
                        "HDD\u0217\u0160hHS", //half note, tie note, quarter note, quarter rest
                        "qqqq", //4 Quarter notes
                        "QqQq", // Mixed Quarter note and Quarter rest,
                        "qq\u0217h", // 2 Quarter notes + 1 half
                        "h\u0217\u0217\u0217\u0217qq", // 1 half note + 4 eighth quarter
                        "h.\u0217\u0217\u0217\u0217\u0217\u0217q", // 1 dotted half note and 6 mixed 8th notes/rests
                        "qh.", //2 Quarter notes + 1 dotted half note
                        "qh\u0217\u0217\u0217\u0217\u0217q", // 2 Quarter notes + 1 half + 5 eighth quarter notes
                };
                break;
            case 2:
                availableSubdivisionsArray = new String[] {
                        "h", // half note
                        "qq", // 2 quarter notes
                        "Qq", // quarter note, quarter-rest
                        "qDD\u0217\u0160q\u0217q\u0217S", // 2 w/dotted quarter-note as 3rd note
                        "QDD\u0217\u0160q\u0217qS", // dotted half note, quarter notes x2
                        "qDD\u0217\u0160\u0217QqS", // 3rd note as dotted half
                        "qDD\u0217\u0160q\u0217QS", // half-rest as 3rd note in triplet
                        "QDD\u0217\u0160q\u0217QS", //half note, tie note, quarter note, quarter rest
                        "qrrr", //4 Eighth notes (beamed)
                        "EeEe", // Mixed 8th note and 8th rest,
                        "qr\u0217q", // 2 Eighth notes beamed + 1 quarter
                        "q\u0217\u0217\u0217\u0217qr", // 1 quarter note + 4 eighth notes beamed
                        "q.\u0217\u0217\u0217\u0217\u0217\u0217e", // 1 dotted quarter note and 6 mixed 16th notes/rests
                        "eq.", //2 Eighth notes beamed + 1 dotted quarter note
                        "eq\u0217\u0217\u0217\u0217\u0217e", // 2 Eighth notes beamed + 1 quarter + 5 16th notes beamed
                };
                break;
            case 4:
                availableSubdivisionsArray = new String[] {
                        "q", // quarter note
                        "qr", // 2 eighth notes (beamed)
                        "Ee", // eighth note, eighth-rest
                        "qsr", // 2 16th notes as 3rd note
                        "EDD\u0217\u0160qrS", // dotted quarter note, 8th notes x2
                        "eD\u0217\u0160EeS", // 3rd note as dotted quarter
                        "qDD;\u0217\u0160rES", // quarter-rest as 3rd note in triplet
                        "EDD\u0217\u0160eES", //tie note, quarter note, quarter rest
                        "qttt", //4 16th notes (beamed)
                        "XxXx", // Mixed 16th note and 16th rest,
                        "qt;r", // 2 16th notes beamed + 1 eighth
                        "q;\u0217;\u0217;\u0217;\u0217;rt", // 1 eighth note + 4 sixteenth notes beamed
                        "q;.;\u0217;\u0217;\u0217;\u0217;\u0217;\u0217;\u0217;u", // 1 dotted eighth note and 6 mixed 32th notes/rests
                        "q'r.", //2 16th notes beamed + 1 dotted eighth note
                        "q'r;\u0217;\u0217;\u0217;\u0217;\u0217;u", // 2 16th notes beamed + 1 eighth + 5 32th notes beamed
                };
                break;
            case 8:
                availableSubdivisionsArray = new String[] {
                        "e",
                        "qt",
                        "Xx",
                        "qdt",
                        "XDD\u0217\u0160qtS",
                        "xDD\u0217\u0160XxS",
                        "qDD'\u0217\u0160tXS",
                        "XDD\u0217\u0160xXS",
                        "qyyy",
                        "ZzZz",
                        "qy'''t",
                        "q'\u0217'\u0217'\u0217'\u0217'ty",
                        "q'.'\u0217'\u0217'\u0217'\u0217'\u0217'\u0217'\u0217k",
                        "pt.",
                        "p't'\u0217'\u0217'\u0217'\u0217'\u0217k",
                };
                break;
            // Only the denominators accepted by isValidDenominator have arrays. Any other value
            // returns null, so callers have to check for it.
            default:
                availableSubdivisionsArray = null;
        }

        if (availableSubdivisionsArray == null) {
            SbLog.loge("RhythmUtilities", "UNDEFINED SUBDIVISION");
        }

        return availableSubdivisionsArray;
    }

    /**
     * The mapping back from a glyph string to its identifier. The same identifier is shared across
     * all four denominators. Unknown strings give -1 and a log entry. A null argument throws
     * NullPointerException, because Java switches on a String by calling its hashCode.
     */
    public static int getSubdivisionIdentifierForString(String string) {
        int identifier = -1;

        switch(string) {
            // first 15 subdivisions
            case "" :
            case "Q": //Quarter note, Quarter-rest
                identifier = 0;
                break;
            case "w" :
            case "h" :
            case "q" :
            case "e" : //whole
                identifier = 1;
                break;
            case "hh" :
            case "qq" :
            case "qr" :
            case "qt" : //half
                identifier = 2;
                break;
            case "Hh": //half note, half rest
            case "Qq":
            case "Ee":
            case "Xx":
                identifier = 3;
                break;
            case "hDD\u0217\u0160h\u0217hS" : // 2 half notes, w/dotted quarter-note as 3rd note
            case "qDD\u0217\u0160q\u0217q\u0217S":
            case "qsr" :
            case "qdt" :
                identifier = 4;
                break;
            case "HDD\u0217\u0160h\u0217hS" : //dotted half note, quarter notes x2
            case "QDD\u0217\u0160q\u0217qS":
            case "EDD\u0217\u0160qrS": //dotted quarter note, 8th notes x2
            case "XDD\u0217\u0160qtS":
                identifier = 5;
                break;
            // The group for identifier 7 comes before the group for 6, so the value assigned
            // matters, not the position of the case.
            case "hDD\u0217\u0160hHS" : //half-rest as 3rd note in triplet
            case "qDD\u0217\u0160q\u0217QS":
            case "qDD;\u0217\u0160rES":
            case "qDD'\u0217\u0160tXS" :
                identifier = 7;
                break;
            case "hDD\u0217\u0160HhS" : // 3rd note as dotted half
            case "qDD\u0217\u0160\u0217QqS":
            case "eD\u0217\u0160EeS": // 3rd note as dotted quarter
            case "xDD\u0217\u0160XxS":
                identifier = 6;
                break;
            case "qqqq": //4 Quarter notes
            case "qrrr": //4 Eighth notes (beamed)
            case "qttt": //4 16th notes (beamed)
            case "qyyy":
                identifier = 8;
                break;
            case "QqQq": // Mixed Quarter note and Quarter rest,
            case "EeEe": // Mixed 8th note and 8th rest,
            case "XxXx": // Mixed 16th note and 16th rest,
            case "ZzZz":
                identifier = 9;
                break;
            case "qq\u0217h": // 2 Quarter notes + 1 half
            case "qr\u0217q": // 2 Eighth notes beamed + 1 quarter
            case "qt;r": // 2 16th notes beamed + 1 eighth
            case "qy'''t":
                identifier = 10;
                break;
            case "h\u0217\u0217\u0217\u0217qq": // 1 half note + 4 eighth quarter
            case "q\u0217\u0217\u0217\u0217qr": // 1 quarter note + 4 eighth notes beamed
            case "q;\u0217;\u0217;\u0217;\u0217;rt": // 1 eighth note + 4 sixteenth notes beamed
            case "q'\u0217'\u0217'\u0217'\u0217'ty":
                identifier = 11;
                break;
            case "h.\u0217\u0217\u0217\u0217\u0217\u0217q": // 1 dotted half note and 6 mixed 8th notes/rests
            case "q.\u0217\u0217\u0217\u0217\u0217\u0217e": // 1 dotted quarter note and 6 mixed 16th notes/rests
            case "q;.;\u0217;\u0217;\u0217;\u0217;\u0217;\u0217;\u0217;u": // 1 dotted eighth note and 6 mixed 32th notes/rests
            case "q'.'\u0217'\u0217'\u0217'\u0217'\u0217'\u0217'\u0217k":
                identifier = 12;
                break;
            case "qh.": //2 Quarter notes + 1 dotted half note
            case "eq.": //2 Eighth notes beamed + 1 dotted quarter note
            case "q'r.": //2 16th notes beamed + 1 dotted eighth note
            case "pt.":
                identifier = 13;
                break;
            case "qh\u0217\u0217\u0217\u0217\u0217q": // 2 Quarter notes + 1 half + 5 eighth quarter notes
            case "eq\u0217\u0217\u0217\u0217\u0217e": // 2 Eighth notes beamed + 1 quarter + 5 16th notes beamed
            case "q'r;\u0217;\u0217;\u0217;\u0217;\u0217;u":// 2 16th notes beamed + 1 eighth + 5 32th notes beamed
            case "p't'\u0217'\u0217'\u0217'\u0217'\u0217k":
                identifier = 14;
                break;
            // This is the last case, so it ends without a break. Any case added after it needs one
            // here.
            case "HDD\u0217\u0160hHS":
            case "QDD\u0217\u0160q\u0217QS":
            case "EDD\u0217\u0160eES":
            case "XDD\u0217\u0160xXS":
                identifier = 15;
        }

        if (identifier == -1) {
            SbLog.loge("RhythmUtilities", "UNDEFINED SUBDIVISION");
        }

        return identifier;
    }

    public static String getStringForDenominatorAndSubdivisionIdentifier(int denominator, int identifier) {
        String subdivisionString = null;

        // Passing -1, the "unknown" result of getSubdivisionIdentifierForString, returns null
        // without logging. A denominator outside 1, 2, 4 and 8 also returns null, after a log
        // entry.
        if (identifier > -1) {
            String[] availableSubdivisionsArray = getSubdivisionsStringArrayForDenominator(denominator);

            if (availableSubdivisionsArray != null) {
                if (identifier < 8 || identifier == 15) {
                    // Identifier 0 gives index -1 and fails the range check below, so it always
                    // yields null. Identifier 3 with denominator 4 reads index 2, and identifier
                    // 15 reads index 7.
                    int index = identifier - 1;

                    // identifiers 1-7 sit at index 0-6, identifier 15 sits at index 7
                    if (index >= 0 && index <= availableSubdivisionsArray.length) {
                        subdivisionString = availableSubdivisionsArray[identifier == 15 ? 7 : index];
                    }
                }
                else {
                    // Identifiers 8 to 14 need no shift because index 7 is taken by identifier 15.
                    // Identifier 10 with denominator 4 reads index 10 of that array.
                    if (identifier <= availableSubdivisionsArray.length) {
                        subdivisionString = availableSubdivisionsArray[identifier];
                    }
                }
            }
        }

        return subdivisionString;
    }

    /**
     * The value 20 is used only when res is null. Any non-null res replaces it with a dimension
     * resource.
     */
    public static float getFontSizeForSubdivisionIdentifier(int identifier, Resources res) {
        float fontSize = 20;

        if (res != null) {
            // Identifiers are grouped into four text-size buckets. Unknown identifiers, including
            // -1, get the largest group's size instead of the fallback.
            switch (identifier) {
                case 0: //QUARTER
                case 1: //WHOLE
                    fontSize = res.getDimension(R.dimen.subdivision_one_tactone_text_size);
                    break;
                case 2: //HALF
                case 3: // QUARTER HALF
                case 13: //2 Q + 1 DH
                    fontSize = res.getDimension(R.dimen.subdivision_two_tactone_text_size);
                    break;
                case 5:
                case 6:
                case 7:
                case 4:
                case 10: // 2 Q + 1 half
                case 15:
                    fontSize = res.getDimension(R.dimen.subdivision_three_tactone_text_size);
                    break;
                case 8: //QUARTER NOTES x4
                case 9: //QUARTER NOTE AND REST ALTERNATE
                case 11: // 1 HALF + 4 EIGHTHS
                case 12: // 1 DOTTED HALF AND 6 MIXED EIGHTH NOTES AND RESTS
                case 14: //2Q + 1 H + 5 8th
                    fontSize = res.getDimension(R.dimen.subdivision_four_tactone_text_size);
                    break;
                default:
                    fontSize = res.getDimension(R.dimen.subdivision_four_tactone_text_size);
                    break;
            }

        }

        return fontSize;
    }

    /**
     * The ids must stay in step with getToneStringForId. Ids 10 and 16 to 20 use fixed text and
     * never touch res. For the other known ids, res must be non-null. Unknown ids return "Unknown"
     * without reading res.
     */
    public static String getLocalizedToneStringForId (int id, Resources res) {
        //TODO: localize all strings?
        String toneString = "Unknown";
        switch (id) {
            case 0:
                toneString = res.getString(R.string.APP_SETTINGS_METRONOME_TONE_WOODBLOCK);
                break;
            case 1:
                toneString = res.getString(R.string.APP_SETTINGS_METRONOME_TONE_SHAKER);
                break;
            case 2:
                toneString = res.getString(R.string.APP_SETTINGS_METRONOME_TONE_DIGITAL);
                break;
            case 3:
                toneString = res.getString(R.string.APP_SETTINGS_METRONOME_TONE_COWBELL);
                break;
            case 4: // DVC
                toneString = res.getString(R.string.APP_SETTINGS_METRONOME_TONE_DVC);
                break;
            case 5:
                toneString = res.getString(R.string.APP_SETTINGS_METRONOME_TONE_JR_ROBINSON_JR_TICK);
                break;
            case 6:
                toneString = res.getString(R.string.APP_SETTINGS_METRONOME_TONE_JR_ROBINSON_JR_COWBELL);
                break;
            case 7:
                toneString = res.getString(R.string.APP_SETTINGS_METRONOME_TONE_DIGITAL_TONES_SMALL_TOAD);
                break; //Digital_Tones_Small_Toad;
            case 8:
                toneString = res.getString(R.string.APP_SETTINGS_METRONOME_TONE_DIGITAL_TONES_SCANDAL);
                break;//Digital_Tones_Scandal
            case 9:
                toneString = res.getString(R.string.APP_SETTINGS_METRONOME_TONE_DIGITAL_TONES_KNIGHT);
                break;//Digital_Tones_Knight;
            case 10:
                toneString = "Klopfgeist";
                break; // Klopfgeist
            case 11:
                toneString = res.getString(R.string.APP_SETTINGS_METRONOME_TONE_DRUM_KIT_KICK);
                break;//Drum_Kit_Kick
            case 12:
                toneString = res.getString(R.string.APP_SETTINGS_METRONOME_TONE_DRUM_KIT_SNARE);
                break;//Drum_Kit_Snare
            case 13:
                toneString = res.getString(R.string.APP_SETTINGS_METRONOME_TONE_DRUM_KIT_TOM);
                break;//Drum_Kit_Tom
            case 14:
                toneString = res.getString(R.string.APP_SETTINGS_METRONOME_TONE_DRUM_KIT_HI_HAT);
                break;//Drum_Kit_Hi_Hat
            case 15:
                toneString = res.getString(R.string.APP_SETTINGS_METRONOME_TONE_DRUM_KIT_CYMBAL);
                break;//Drum_Kit_Cymbal
            case 16:
                toneString = "Grave";
                break;
            case 17:
                toneString= "Relleno";
                break;
            case 18:
                toneString = "Slap 1";
                break;
            case 19:
                toneString = "Slap 2";
                break;
            case 20:
                toneString = "Escobilla";
                break;
        }

        return toneString;
    }

    /**
     * Only names for tones 0 to 4 are recognised, and several names share an id. Every other name,
     * including all names from getToneStringForId for ids 5 to 20, yields 5. A null argument
     * throws NullPointerException.
     */
    public static int getToneIdForString(String string) {
        int toneId = 5;
        switch(string) {
            case "Woodblock" :
                toneId = 0;
                break;
            case "Shaker and Tambourine" :
            case "Hand-Clap" :
                toneId = 1;
                break;
            case "Digital" :
            case "Hi-Hat" :
                toneId = 2;
                break;
            case "Cowbell":
            case "Rimshot":
                toneId =3;
                break;
            case "DVC":
                toneId = 4;
                break;
        }

        return toneId;
    }

    /**
     * String.valueOf(120f) is "120.0", which becomes "120", while 120.5f stays "120.5". The cast
     * truncates, but it only runs when the fraction is zero. Floats large enough to print in
     * exponent form never end in ".0" and are returned as they are.
     */
    public static String getBpmAsPresentableString(float bpmFloat) {
        String bpmAsString = String.valueOf(bpmFloat);

        //if it ends with .0 we know that its actually a whole number and hence we change it to one removing the .0
        if (bpmAsString.endsWith(".0")) {
            bpmAsString = String.valueOf((int) bpmFloat);
        }

        return bpmAsString;
    }

    /**
     * new BigDecimal(float) widens the float to its exact binary double value before rounding.
     * 120.25f is exact, so HALF_EVEN gives 120.2, and 120.75f gives 120.8. Values that are not
     * exact in binary round by their stored value, not by their decimal text. NaN or infinity
     * throws NumberFormatException.
     */
    public static float getBpmWithOnlyOneDecimalPoint (float bpm) {
        return new BigDecimal(bpm).setScale(1, RoundingMode.HALF_EVEN).floatValue();
    }

    /**
     * Count-in beats are never subdivided. A numerator of 4 gives [1, 1, 1, 1], zero gives an
     * empty array, and a negative value throws NegativeArraySizeException.
     */
    public static int[] getSubdivisionsForCountIn(int songNumerator) {
        //make an empty array with the same length as the number of beats
        int[] countInSubdivisions = new int[songNumerator];

        //we loop in order to fill it with ones at all positions
        for (int i = 0; i < songNumerator; i++) {
            countInSubdivisions[i] = 1;
        }

        return countInSubdivisions;
    }

    /**
     * Every count-in beat gets accent 2, so a numerator of 3 gives [2, 2, 2]. The same size rules
     * apply as for getSubdivisionsForCountIn.
     */
    public static int[] getAccentsForCountIn(int songNumerator) {
        //make an empty array with the same length as the number of beats
        int[] countInAccents = new int[songNumerator];

        //we loop in order to fill it with accent 2 at all positions
        for (int i = 0; i < songNumerator; i++) {
            countInAccents[i] = 2;
        }

        return countInAccents;
    }


    /**
     * The beat type is written as a plain decimal number, so directory "wood" with beatType 2
     * gives "sounds/wood/2.wav".
     */
    public static String getSoundFilename(String soundTypeDirectory, int beatType) {
        String filename = "sounds/" + soundTypeDirectory + "/" +  beatType + ".wav";
        return filename;
    }

    /**
     * Unmatched resource ids fall back to 5, the same default as getToneIdForString. The case
     * labels must be compile-time constants, which holds only where R fields are final.
     */
    public static int getToneIdForLocalizedString (int localisationId) {
        int toneId = 5;
        switch (localisationId) {
            case R.string.APP_SETTINGS_METRONOME_TONE_COWBELL:
                toneId = 3;
                break;
            case R.string.APP_SETTINGS_METRONOME_TONE_DIGITAL:
                toneId = 2;
                break;
            case R.string.APP_SETTINGS_METRONOME_TONE_DVC:
                toneId = 4;
                break;
            case R.string.APP_SETTINGS_METRONOME_TONE_SHAKER:
                toneId = 1;
                break;
            case R.string.APP_SETTINGS_METRONOME_TONE_WOODBLOCK :
                toneId = 0;
                break;
        }

        return toneId;
    }


    /**
     * Non-localized names for the same tone ids as getLocalizedToneStringForId. Ids outside 0 to
     * 20 return "Unknown".
     */
    public static String getToneStringForId(int id){
        String toneString = "Unknown";
        switch (id) {
            case 0:
                toneString = "Woodblock";
                break;
            case 1:
                toneString = "Shaker and Tambourine";
                break;
            case 2:
                toneString = "Digital";
                break;
            case 3:
                toneString = "Cowbell";
                break;
            case 4: // DVC
                toneString = "DVC";
                break;
            case 5:
                toneString = "JR Metronome Tick";
                break;
            case 6:
                toneString = "JR Cowbell";
                break;
            case 7:
                toneString = "Kleine Kroete";
                break; //Digital_Tones_Small_Toad;
            case 8:
                toneString = "Skandal";
                break;//Digital_Tones_Scandal
            case 9:
                toneString = "Knight";
                break;//Digital_Tones_Knight;
            case 10:
                toneString = "Klopfgeist";
                break; // Klopfgeist
            case 11:
                toneString = "Kick";
                break;//Drum_Kit_Kick
            case 12:
                toneString = "Snare";
                break;//Drum_Kit_Snare
            case 13:
                toneString = "Tom";
                break;//Drum_Kit_Tom
            case 14:
                toneString = "Hi Hat";
                break;//Drum_Kit_Hi_Hat
            case 15:
                toneString = "Cymbal";
                break;//Drum_Kit_Cymbal
            case 16:
                toneString = "Grave";
                break;
            case 17:
                toneString= "Relleno";
                break;
            case 18:
                toneString = "Slap 1";
                break;
            case 19:
                toneString = "Slap 2";
                break;
            case 20:
                toneString = "Escobilla";
                break;
        }

        return toneString;
    }


    /**
     * Only these four denominators have subdivision glyph arrays in
     * getSubdivisionsStringArrayForDenominator.
     */
    public static boolean isValidDenominator(int denominator){
        switch (denominator) {
            case 1:
            case 2:
            case 4:
            case 8:
                return true;

        }
        return false;
    }
    /**
     * The range runs from 1 to 16 inclusive, so 0 and 17 are rejected.
     */
    public static boolean isValidNumerator(int numerator){
        return (numerator >= 1 && numerator <= 16);
    }



}
