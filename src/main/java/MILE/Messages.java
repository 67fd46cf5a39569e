package MILE;

// texts of the five languages of the flag screen, in the order of the flags
final class Messages
{
    static String languageCodes[] = {"en", "de", "fr", "it", "es"};
    static String episodeNames[] = {"LEVEL", "LEVEL", "NIVEAU", "LIVELLO", "NIVEL"};
    static String loadingTexts[] = {"LOADING", "LADEN", "CHARGEMENT", "CARICAMENTO", "CARGANDO"};
    static String versionLabel;
}
