package ke.co.twinfusion.leadpulse;

/** Build constants, as an Android build generates them; filled from pom.xml when the build copies this file. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "${app.applicationId}";
    public static final int VERSION_CODE = ${app.versionCode};
    public static final String VERSION_NAME = "${project.version}";
}
