package at.evrero.druck;

public final class BuildConfig {
    public static final int VERSION_CODE = 45;
    public static final String VERSION_NAME = "2.34";

    public static final int BAU_AB = 1;

    public static final int BAU_BIS = 99999;

    public static final String FLAVOR = "gastro";
    public static final String KANAL = "gastro";
    public static final String BUILD_TYPE = "debug";
    public static final boolean BETREIBER = false;
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "at.evrero.druck";
}
