/*
 * Constant tables of display text for a golf game, plus the ten digit characters. Each array's
 * order carries the meaning, so reordering an entry changes what a given index shows.
 */
package app.data;

public final class GolfData {
    /**
     * Eleven entries, indices 0 to 10.
     */
    public static final String[] LIE_NAMES = new String[] {
        "Water",
        "Sand",
        "Rock",
        "Pebble",
        "Fairway",
        "Green",
        "Short grass",
        "Medium grass",
        "Rough",
        "Deep rough",
        "Tee"
    };
    /**
     * DIGITS[d] is the character for digit d, for d from 0 to 9.
     */
    public static final char[] DIGITS = new char[] {
        '0',
        '1',
        '2',
        '3',
        '4',
        '5',
        '6',
        '7',
        '8',
        '9',
    };
    /**
     * Nineteen entries, indices 0 to 18.
     */
    public static final String[] CLUB_NAMES = new String[] {
        "1W",
        "3W",
        "5W",
        "7W",
        "9W",
        "1I",
        "2I",
        "3I",
        "4I",
        "5I",
        "6I",
        "7I",
        "8I",
        "9I",
        "PW",
        "LW",
        "UW",
        "SW",
        "PT"
    };

    /**
     * The index is the score relative to par plus 3. Index 0 is three under (Albatross), 3 is par,
     * and 10 is seven over.
     */
    public static final String[] SCORE_NAMES = new String[] {
        "Albatross!",
        "Eagle!",
        "Birdie!",
        "Par!",
        "Bogey",
        "+2 Bogey",
        "+3 Bogey",
        "+4 Bogey",
        "+5 Bogey",
        "+6 Bogey",
        "+7 Bogey"
    };

    /**
     * Twenty entries, and index 0 is "You".
     */
    public static final String[] PLAYER_NAMES = new String[] {
        "You",
        "Jeff",
        "Wes",
        "Tom",
        "Fred",
        "Jenn",
        "Ian",
        "Stu",
        "Owen",
        "Jules",
        "Karen",
        "Jay",
        "Scott",
        "Pat",
        "John",
        "Chris",
        "Erin",
        "Jesse",
        "Val",
        "Josh",
    };

    /**
     * The index is the relative score plus 4. Index 0 shows -4, index 4 shows E, and index 11
     * shows +7.
     */
    public static final String[] PAR_LABELS = new String[] {
        "-4",
        "-3",
        "-2",
        "-1",
        "E",
        "+1",
        "+2",
        "+3",
        "+4",
        "+5",
        "+6",
        "+7",
    };

    /**
     * Twenty entries, but only indices 2 to 6 hold text. All others are empty strings.
     */
    public static final String[] SWING_HINTS = new String[] {
        "",
        "",
        "Aim",
        "Club",
        "Contact",
        "Swing",
        "Swing",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        ""
    };
}
