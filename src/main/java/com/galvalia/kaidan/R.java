package com.galvalia.kaidan;

/** Application-specific resources. */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int ic_scan = 2131034142;
    public static int ic_print = 2131034141;
    public static int logo_citspos = 2131034143;
    public static int logo_header = 2131034144;
    public static int ic_launcher_foreground = 2131034140;
    public static int ic_launcher_fg = 2131034139;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131296256;
    public static int ic_launcher_round = 2131296257;
  }

  public static final class color {
    private color() {}
    public static int ic_launcher_background = 2130903057;
    public static int brand_blue_dark = 2130903043;
    public static int brand_blue = 2130903042;
  }

  public static final class string {
    private string() {}
    public static int app_name = 2131361793;
  }

  public static final class style {
    private style() {}
    public static int Theme_Kaidan = 2131427338;
  }

  public static final class xml {
    private xml() {}
    public static int file_paths = 2131558401;
    public static int device_admin = 2131558400;
    public static int network_security_config = 2131558402;
  }
}
