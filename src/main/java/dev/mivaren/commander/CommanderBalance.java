/*
 * Holds the fixed tick counts, damage values and distances that tune the commander ability.
 */
package dev.mivaren.commander;

public final class CommanderBalance {

    public static final int DURATION = 300, RECOVERY = 200, UNUSED_RECOVERY = 60;

    public static final int QUEUE_WINDOW = 8;

    public static final int FAILED_ORDER = 10;

    public static final float FOCUSED_DAMAGE = 24, SPREAD_DAMAGE = 18;

    public static final double RANGE = 32, LEASH = 12;

    private CommanderBalance() {}
}
