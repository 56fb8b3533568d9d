package unnamed;

/**
 * Stand-in for the app's hidden string table. It restores none of the hidden strings: each id
 * gives a placeholder made from the id alone, such as "#1471".
 */
public final class Strings {

    private Strings() {
    }

    public static String get(int id) {
        return "#" + id;
    }
}
