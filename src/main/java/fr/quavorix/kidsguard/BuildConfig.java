package fr.quavorix.kidsguard;

/**
 * Réglages de compilation.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "fr.quavorix.kidsguard";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "0.9.9";
    public static final int VERSION_CODE = 36;
    public static final String ADRESSE_PUBLIQUE = "https://moteur.example";
}
