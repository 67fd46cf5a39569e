package MILE;

final class UiStrings
{
    /**
     * Labels of the chosen language; index 9 is the new-game item.
     */
    static String texts[];
    /**
     * Indexed by Game.language; language 3 gives VERSIONE.
     */
    static String versionLabels[] = {"VERSION", "VERSION", "VERSION", "VERSIONE", "VERSIÓN"};
    // half the width of each message above the hero, to centre it
    static int messageHalfWidths[] = {34, 24, 24, 33, 21, 25, 15, 15};
}
