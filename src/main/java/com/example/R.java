package com.example;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f050021;

    public static int purple_200 = 0x7f05005b;

    public static int purple_500 = 0x7f05005c;

    public static int purple_700 = 0x7f05005d;

    public static int teal_200 = 0x7f05006a;

    public static int teal_700 = 0x7f05006b;

    public static int white = 0x7f050070;
  }

  public static final class drawable {
    private drawable() {}

    public static int app_icon = 0x7f07004f;

    public static int behnam_gharjeloo = 0x7f070050;

    public static int enamad_logo = 0x7f07006c;

    public static int ic_google_logo = 0x7f070075;

    public static int ic_launcher_background = 0x7f070076;

    public static int ic_launcher_foreground = 0x7f070077;

    public static int ic_register_header_art = 0x7f070078;

    public static int ic_scales_of_justice = 0x7f070079;

    public static int logo_transparent = 0x7f07007a;

    public static int logo_watermark = 0x7f07007b;

    public static int nafas_asadi = 0x7f07007c;

    public static int window_splash_background = 0x7f07008d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class raw {
    private raw() {}

    public static int crown_tick = 0x7f0d0000;

    public static int intro_video = 0x7f0d0003;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001c;

    public static int recaptcha_site_key = 0x7f0e007e;
  }

  public static final class style {
    private style() {}

    public static int Theme_MyApplication = 0x7f0f010f;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f110000;

    public static int data_extraction_rules = 0x7f110001;

    public static int network_security_config = 0x7f110003;
  }
}
