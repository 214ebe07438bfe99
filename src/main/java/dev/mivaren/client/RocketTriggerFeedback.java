/*
 * Gives client feedback when a rocket trigger pull is rejected: an optional quiet click and a
 * short flash value. Both public methods first call world, so the timers reset whenever the client
 * level changes.
 */
package dev.mivaren.client;

import dev.mivaren.backport.MathCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

public final class RocketTriggerFeedback
{
    private static Object level;
    /**
     * Starts far in the past so the first rejection always clicks, while the tick subtraction
     * cannot overflow.
     */
    private static long lastClick = Long.MIN_VALUE / 2;
    /**
     * Starts far enough back that flash reads 0 until the first rejection.
     */
    private static long confirmedAt = -100;
    private static int clickCount;

    // resets the timers whenever the client level changes
    private static void world()
    {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (current != level)
        {
            level = current;
            lastClick = Long.MIN_VALUE / 2;
            confirmedAt = -100;
        }
    }

    public static void reject(boolean audible)
    {
        world();
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null)
        {
            return;
        }
        long gameTick = minecraft.f_91073_.m_46467_();
        confirmedAt = gameTick;
        // Clicks are limited to one per 4 game ticks, but every rejection still restarts the
        // flash.
        if (audible && gameTick - lastClick >= 4)
        {
            lastClick = gameTick;
            clickCount++;
            minecraft.m_91106_().m_120367_(new SimpleSoundInstance(
                SoundEvents.f_11797_.m_11660_(),
                SoundSource.PLAYERS,
                0.18f,
                1.35f,
                SoundInstance.m_235150_(),
                false,
                0,
                SoundInstance.Attenuation.NONE,
                0.0,
                0.0,
                0.0,
                true
            ));
        }
    }

    /**
     * Fades from 1 to 0 over 7 ticks after the last rejection, for example 3.5 ticks later it
     * gives 0.5.
     */
    public static float flash(float tickProgress)
    {
        world();
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91073_ == null
            ? 0
            : MathCompat.clamp(1 - (minecraft.f_91073_.m_46467_() - confirmedAt + tickProgress) / 7, 0, 1);
    }

    /**
     * Unlike the timers, this count is never reset.
     */
    static int clicks() {return clickCount;}

    private RocketTriggerFeedback() {}
}
