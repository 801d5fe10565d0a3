package com.galvevan.mobile;

/** Application-specific resources that do not depend on Android SDK types. */
public final class R {

  private R() {}

  public static final class color {

    private color() {}

    public static int kn_brand_orange = 0x7f060084;

    public static int kn_deep_black = 0x7f060085;
  }

  public static final class drawable {

    private drawable() {}

    public static int galvevan_wordmark = 0x7f0801d1;

    public static int kn_mark = 0x7f0801d2;

    public static int splash_logo = 0x7f080227;
  }

  public static final class mipmap {

    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_background = 0x7f0e0001;

    public static int ic_launcher_foreground = 0x7f0e0002;

    public static int ic_launcher_monochrome = 0x7f0e0003;

    public static int ic_launcher_round = 0x7f0e0004;
  }

  public static final class string {

    private string() {}

    public static int app_name = 0x7f11001e;

    public static int widget_continue_description =
        0x7f110119;
  }

  public static final class style {

    private style() {}

    public static int Theme_GalvevanMobile = 0x7f120166;
  }

  public static final class xml {

    private xml() {}

    public static int backup_rules = 0x7f140000;

    public static int continue_widget_info = 0x7f140001;

    public static int data_extraction_rules = 0x7f140002;

    public static int file_paths = 0x7f140003;
  }
}
