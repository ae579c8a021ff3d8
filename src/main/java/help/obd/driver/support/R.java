package help.obd.driver.support;

public final class R {
  private R() {}

  public static final class bool {
    public static int disable_auto_start = 2130968579;

    private bool() {}
  }

  public static final class color {
    public static int accent = 2131034137;
    public static int accent_toolbar = 2131034140;
    public static int colorPrimary = 2131034161;
    public static int error_color = 2131034204;
    public static int firmware_tint = 2131034207;
    public static int loading_overlay = 2131034212;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131165329;
    public static int ic_obd_support = 2131165337;
    public static int ic_obd_support_error = 2131165338;

    private drawable() {}
  }

  public static final class id {
    public static int buttonOpenInBrowser = 2131230819;
    public static int message = 2131230992;
    public static int openSettings = 2131231047;
    public static int overlay_loader = 2131231064;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;
    public static int ic_launcher_foreground = 2131558401;
    public static int ic_launcher_round = 2131558402;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131755036;
    public static int button_open_in_browser = 2131755044;
    public static int com_google_firebase_crashlytics_mapping_file_id = 2131755056;
    public static int default_web_client_id = 2131755059;
    public static int dialog_button_no = 2131755060;
    public static int dialog_button_yes = 2131755061;
    public static int dialog_message_exit_app_confirmation_format = 2131755062;
    public static int dialog_notification_description = 2131755063;
    public static int dialog_notification_title = 2131755064;
    public static int driver_not_available = 2131755065;
    public static int error_message_ports_are_blocked_format = 2131755068;
    public static int error_message_usb_no_communication = 2131755069;
    public static int firebase_database_url = 2131755074;
    public static int gcm_defaultSenderId = 2131755075;
    public static int google_api_key = 2131755076;
    public static int google_app_id = 2131755077;
    public static int google_crash_reporting_api_key = 2131755078;
    public static int google_storage_bucket = 2131755079;
    public static int notification_action_open = 2131755184;
    public static int notification_action_stop = 2131755185;
    public static int notification_message_connection_successful = 2131755186;
    public static int notification_message_error_default = 2131755187;
    public static int notification_message_error_no_internet = 2131755188;
    public static int notification_message_error_no_wifi = 2131755189;
    public static int notification_message_error_pt_server_down = 2131755190;
    public static int notification_message_error_unreachable = 2131755191;
    public static int notification_message_error_usb_disconnected = 2131755192;
    public static int notification_permission_not_allowed = 2131755193;
    public static int notification_title_connection_successful = 2131755194;
    public static int notification_title_error = 2131755195;
    public static int notification_title_usb_connection = 2131755196;
    public static int open_settings = 2131755197;
    public static int project_id = 2131755204;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131820555;
    public static int OBD_Support_ToolBarTheme = 2131820856;

    private style() {}
  }

  public static final class xml {
    public static int device_filter = 2131951616;

    private xml() {}
  }
}
