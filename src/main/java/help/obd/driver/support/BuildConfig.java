package help.obd.driver.support;

public final class BuildConfig {
  public static final String APPLICATION_ID = "help.obd.driver.support";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "production";
  public static final String HOST_NETWORK_GUI_DEFAULT = "gui-host.example";
  public static final String HOST_NETWORK_PT_FALLBACK = "pt-fallback.example";
  public static final int PORT_NETWORK_PT_FALLBACK = 46329;
  public static final int PORT_NETWORK_PT_FALLBACK_80 = 80;
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "1.1.14";
}
