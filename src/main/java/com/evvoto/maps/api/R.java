package com.evvoto.maps.api;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static final int background_pattern;
    public static final int btn_back_gray;
    public static final int btn_back_gray_active;
    public static final int btn_back_green;
    public static final int btn_back_green_active;
    public static final int btn_gray_selector;
    public static final int btn_green_selector;
    public static final int gray;
    public static final int green;
    public static final int overflow;
    public static final int pattern;
    public static final int shadow;

    static {
      btn_gray_selector = 2131034121;
      shadow = 2131034168;
      overflow = 2131034164;
      btn_back_green_active = 2131034120;
      btn_back_gray = 2131034117;
      gray = 2131034132;
      btn_back_green = 2131034119;
      pattern = 2131034166;
      background_pattern = 2131034112;
      btn_green_selector = 2131034122;
      green = 2131034133;
      btn_back_gray_active = 2131034118;
    }
  }

  public static final class id {
    private id() {}

    public static final int btn_pro = 2131099669;
  }

  public static final class layout {
    private layout() {}

    public static final int dlg_install_mwm = 2131230723;
  }

  public static final class string {
    private string() {}

    public static final int down_pro = 2131361828;

    public static final int mwm_should_be_installed = 2131361837;

    public static final int url_pro = 2131361867;
  }

  public static final class style {
    private style() {}

    public static final int promoButton = 2131427337;
  }
}
