/*
 * Holds the shared authority-meter constants and pure arithmetic for session drain, throne boost
 * and per-tick recharge.
 */
package dev.mexer.ivorytyrant;

public final class RoyalBalance {
    public static final int MAX_AUTHORITY = 12_000;
    public static final int MAX_RETINUE_TICKS = 600;
    public static final int RECHARGE_PER_TICK = 10;
    public static final int THRONE_RECHARGE_MULTIPLIER = 3;
    public static final int THRONE_SEATING_TICKS = 28;
    private RoyalBalance() {}

    public static int activeAuthority(int remaining, int duration) {
        // Authority scales with the time left, e.g. 150 of 600 ticks gives 3000. The long multiply
        // prevents int overflow, and a duration floor of 1 prevents division by zero.
        return (int) Math.min(MAX_AUTHORITY, (long) Math.max(0, remaining) * MAX_AUTHORITY / Math.max(1, duration));
    }

    public static int authorityAfterCompletion() {
        return 0;
    }

    public static boolean hasThroneRechargeBoost(boolean enthroned, int throneTicks) {
        return enthroned && throneTicks >= THRONE_SEATING_TICKS;
    }

    public static int advanceRecharge(int authority, boolean seated) {
        return Math.min(MAX_AUTHORITY, Math.max(0, authority) + RECHARGE_PER_TICK * (seated ? THRONE_RECHARGE_MULTIPLIER : 1));
    }

    public static int rechargeTicks(int authority, boolean seated) {
        int rate = RECHARGE_PER_TICK * (seated ? THRONE_RECHARGE_MULTIPLIER : 1);
        // Ceiling division: authority 11995 unseated needs (5 + 9) / 10 = 1 tick.
        return (Math.max(0, MAX_AUTHORITY - authority) + rate - 1) / rate;
    }
}
