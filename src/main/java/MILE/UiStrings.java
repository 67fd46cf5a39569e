package MILE;

final class UiStrings
{
    static String pauseLabels[];
    static String versionLabels[] = {"VERSION", "VERSION", "VERSION", "VERSIONE", "VERSIÓN"};
    // half the width of each message above the hero, to centre it
    static int keyCodes[] = {34, 24, 24, 33, 21, 25, 15, 15};
}
