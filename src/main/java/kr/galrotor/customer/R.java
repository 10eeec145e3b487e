package kr.galrotor.customer;

public final class R {
  private R() {}

  public static final class drawable {
    public static int logo = 0x7f040016;
    public static int ic_stat_galrotor = 0x7f040015;
    private drawable() {}
  }
}
