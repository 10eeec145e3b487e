package kr.galrotor.customer;

final class PinPolicy {
    // [0-9] is ASCII only, so other scripts' digits fail.
    static boolean valid(String pin) { return pin != null && pin.matches("[0-9]{4}"); }
    static long remaining(long blockedUntil, long now) { return Math.max(0, blockedUntil - now); }
    /**
     * None for the first four failures, 30 s at the fifth, doubling after it, at most one hour.
     */
    static long delay(int failures) { return failures < 5 ? 0 : Math.min(60 * 60 * 1000L, 30000L << Math.min(failures - 5, 7)); }
}
