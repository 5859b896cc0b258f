package de.eldatro;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7F050034;
  }

  public static final class drawable {
    private drawable() {}

    public static int svs_logo = 0x7F070072;
    public static int ic_launcher_foreground = 0x7F070064;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7F0C0000;
    public static int ic_launcher_round = 0x7F0C0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7F0D001E;
  }

  public static final class style {
    private style() {}

    public static int Theme_EldaTro = 0x7F0E010D;
  }
}
