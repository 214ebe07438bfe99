/*
 * Counts up to three rounds, at most one of which is either loaded in the launcher or carried in
 * hand. The order of use is pickup, then seat, then fire. tick() regrows one round every 160
 * equipped ticks and auto-loads when the launcher is stowed.
 */
package dev.mivaren.mechanic;

import dev.mivaren.backport.MathCompat;

/** Rocket magazine: loaded and carried rounds, spares, and timed refill. */
public final class RocketMagazine {
	public static final int CAPACITY = 3, RECOVERY = 160;

	private int rounds, refill;
	private boolean loaded, carried;

	public RocketMagazine() { this(CAPACITY, true, false, 0); }

	public RocketMagazine(int rounds, boolean loaded, boolean carried, int refill) {
		this.rounds = MathCompat.clamp(rounds, 0, CAPACITY);
		// Loaded and carried never both hold; loaded takes precedence.
		this.loaded = loaded && rounds > 0;
		this.carried = carried && !this.loaded && rounds > 0;
		// Capped at 159 so a restored counter cannot already be complete.
		this.refill = MathCompat.clamp(refill, 0, RECOVERY - 1);
	}

	public int rounds() { return rounds; }
	public int refill() { return refill; }
	public boolean loaded() { return loaded; }
	public boolean carried() { return carried; }
	/**
	 * Rounds outside the launcher and hand: for example, 3 rounds with one loaded leaves 2 spare.
	 */
	public int spare() { return MathCompat.clamp(rounds - (loaded ? 1 : 0) - (carried ? 1 : 0), 0, 2); }

	public boolean fire() { if (!loaded) return false; loaded = false; rounds--; return true; }
	public boolean pickup() { if (loaded || carried || rounds <= 0) return false; carried = true; return true; }
	public boolean seat() { if (!carried) return false; carried = false; loaded = true; return true; }
	public void cancel() { carried = false; }
	public boolean needsReload() { return !loaded && !carried && rounds > 0; }

	public boolean tick(boolean equipped, boolean stowed) { return tick(equipped, stowed, false); }
	public boolean tick(boolean equipped, boolean stowed, boolean returning) {
		if (!equipped) return false;
		boolean changed = false;
		if (stowed && needsReload()) { loaded = true; changed = true; }
		// A full magazine keeps its refill counter at zero.
		if (rounds == CAPACITY) { refill = 0; return changed; }
		// With 2 rounds, none loaded, nothing in hand unless returning, and not stowed, the
		// counter advances but stops at 159, so the third round waits.
		if (!loaded && (!carried || returning) && rounds == 2 && !stowed) { refill = Math.min(RECOVERY - 1, refill + 1); return changed; }
		// The counter starts at 0 and reaches 160 on the 160th call, which adds a round and
		// restarts the count.
		if (++refill >= RECOVERY) {
			rounds++; refill = 0; changed = true;
			if (stowed && !loaded && !carried) loaded = true;
		}
		return changed;
	}
}
