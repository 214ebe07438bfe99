/*
 * Runs a spring simulation for a chain of nine cape bands, a sideways roll and a front tabard, fed
 * with one motion sample per call to tick. Each tick clamps the inputs, keeps the previous values
 * for interpolation, lets contact start jump or landing pulses, then integrates six fixed
 * substeps. Band 0 follows a target angle directly and each later band is pulled toward its parent
 * band, so motion travels down toward the hem. Renderers read the interpolated angle, roll and
 * tabard values between ticks.
 */
package dev.mexer.ivorytyrant.client;

/**
 * Spring simulation for the royal cape bands, their sideways roll and the
 * front tabard.
 */
public final class RoyalCapeDynamics {
   public static final int BANDS = 9;

   /**
    * One tick is split into six steps of this length, so each tick advances time by 0.05 s.
    */
   private static final float DT = 1F / 120F;

   private final float[] angle = new float[BANDS];
   private final float[] oldAngle = new float[BANDS];
   private final float[] velocity = new float[BANDS];

   private float roll;
   private float oldRoll;
   private float rollVelocity;

   private float lastForward;
   private float tabard;
   private float oldTabard;
   private float tabardVelocity;

   private float sprintBlend;
   private float crouchBlend;
   private float airLift;

   /**
    * An age of 2 means no pulse is running: pulse returns zero once age passes delay plus
    * duration, and that sum is at most 0.5 here.
    */
   private float jumpAge = 2F;
   private float jumpStrength;
   private float landingAge = 2F;
   private float landingStrength;
   private float peakFall;
   private int airTicks;
   private boolean motionHistory;
   private boolean wasOnGround;
   private boolean initialized;

   public void reset() {
      for (int i = 0; i < BANDS; i++) {
         // The rest angle equals the constant term of the band target in tick, so a still wearer
         // starts in balance.
         oldAngle[i] = angle[i] = 0.018F;
         velocity[i] = 0F;
      }
      oldRoll = roll = rollVelocity = 0F;
      oldTabard = tabard = tabardVelocity = lastForward = 0F;
      sprintBlend = crouchBlend = airLift = 0F;
      jumpAge = landingAge = 2F;
      jumpStrength = landingStrength = peakFall = 0F;
      airTicks = 0;
      motionHistory = false;
      // Starting as grounded keeps the first airborne tick from being mistaken for a takeoff.
      wasOnGround = true;
      initialized = true;
   }

   public void tick(float forward, float lateral, float vertical, float yawRate, boolean onGround,
         boolean crouching, boolean streamlined) {
      // Callers without a sprint flag get the non-sprinting case.
      tick(forward, lateral, vertical, yawRate, onGround, crouching, streamlined, false);
   }

   public void tick(float forward, float lateral, float vertical, float yawRate, boolean onGround,
         boolean crouching, boolean streamlined, boolean sprinting) {
      if (!initialized) {
         reset();
      }
      forward = clamp(forward, -0.50F, 0.70F);
      lateral = clamp(lateral, -0.50F, 0.50F);
      vertical = clamp(vertical, -1.00F, 1.00F);
      yawRate = clamp(yawRate, -4.00F, 4.00F);

      System.arraycopy(angle, 0, oldAngle, 0, BANDS);
      oldRoll = roll;
      oldTabard = tabard;

      // This is the change in forward speed since the last tick, scaled by 20; for example forward
      // going from 0.10 to 0.25 gives 3.0, which is the clamp limit.
      float acceleration = clamp((forward - lastForward) * 20F, -3F, 3F);
      lastForward = forward;
      // Only forward motion drags the cape back; moving backwards gives zero.
      float drag = Math.max(0F, forward);

      // This must run before the substeps, because it may set jumpAge or landingAge to zero for
      // this tick's pulses.
      contact(vertical, onGround, streamlined);

      // Reaches full blend at a drag of 0.24; a drag of 0.12 gives 0.5.
      float sprintTarget =
            sprinting && !crouching && !streamlined ? clamp(drag / 0.24F, 0F, 1F) : 0F;
      // Only falling lifts the cape: vertical -0.5 gives 0.18, and any fall faster than about 0.61
      // hits the 0.22 cap.
      float liftTarget =
            !onGround && !streamlined ? clamp(-vertical * 0.36F, 0F, 0.22F) : 0F;
      // Forward speed swings the tabard negative; drag 0.5 with no acceleration gives -0.115.
      float frontTarget = clamp(-drag * 0.23F - acceleration * 0.016F, -0.16F, 0.03F);

      // Six substeps of 1/120 s cover one 20 Hz tick.
      for (int substep = 0; substep < 6; substep++) {
         // First-order smoothing: at a rate of 6 per second each substep closes 5% of the gap to
         // the target.
         sprintBlend += (sprintTarget - sprintBlend) * 6F * DT;
         crouchBlend += ((crouching ? 1F : 0F) - crouchBlend) * 7F * DT;
         airLift += (liftTarget - airLift) * 6F * DT;

         // Standing still gives 0.018; walking at forward 0.3 with no sprint, lift or acceleration
         // gives 0.018 + 0.195 = 0.213.
         float target = 0.018F + drag * (0.65F + 0.15F * sprintBlend)
               + acceleration * 0.022F + airLift * 0.28F + crouchBlend * 0.055F;
         target = clamp(target, 0.008F, 0.65F);
         if (streamlined) {
            target = Math.min(target, 0.16F);
         }

         // Strafing and turning push the roll opposite ways; lateral 0.2 with no turning gives
         // 0.05.
         float sideTarget = clamp(lateral * 0.25F - yawRate * 0.03F, -0.085F, 0.085F);
         sideTarget *= 1F - crouchBlend * 0.35F;
         if (streamlined) {
            sideTarget *= 0.35F;
         }

         // Going from last band to first means angle[i - 1] still holds the previous substep's
         // value, so a change at the root moves down one band per substep rather than all at once.
         for (int i = BANDS - 1; i >= 0; i--) {
            // Runs from 0 at the root band to 1 at the last band.
            float hem = i / (float) (BANDS - 1);
            float parent = i == 0 ? target : angle[i - 1];
            float freeHem = streamlined ? 0.20F : 0.90F + 0.45F * sprintBlend;
            float freeTarget = target + drag * freeHem * hem + airLift * hem * 0.80F;
            // Each lower band goes 72% of the way to its parent and 28% to a free target that
            // hangs further back toward the hem.
            float goal = i == 0 ? target : 0.72F * parent + 0.28F * freeTarget;

            if (!streamlined) {
               // The pulse delay grows with hem, so the last band starts its jump pulse 0.17 s
               // after the root and the wave runs down the cape.
               goal += jumpStrength * (0.25F + 0.75F * hem)
                     * pulse(jumpAge, hem * 0.17F, 0.24F);
               goal += landingStrength * (0.30F + 0.70F * hem)
                     * pulse(landingAge, hem * 0.22F, 0.28F);
            }

            // Lower bands are softer and less damped: band 0 uses 10 and 14.5, band 8 uses 6.16
            // and 9.3.
            float frequency = 10F - i * 0.48F;
            float damping = 14.5F - i * 0.65F;
            // Velocity is updated before the angle, and the angle then uses the new velocity.
            velocity[i] +=
                  ((goal - angle[i]) * frequency * frequency - damping * velocity[i]) * DT;
            angle[i] += velocity[i] * DT;
            // When the angle hits a limit its velocity is cleared, so the spring does not keep
            // pushing into it.
            float safe = clamp(angle[i], -0.035F, 0.85F);
            if (safe != angle[i]) {
               velocity[i] = 0F;
            }
            angle[i] = safe;
         }

         rollVelocity += (((sideTarget - roll) * 42F) - rollVelocity * 9F) * DT;
         roll += rollVelocity * DT;

         tabardVelocity += (((frontTarget - tabard) * 60F) - tabardVelocity * 12F) * DT;
         tabard += tabardVelocity * DT;

         // Ages cap at 2, the idle value that pulse reads as no pulse.
         jumpAge = Math.min(2F, jumpAge + DT);
         landingAge = Math.min(2F, landingAge + DT);
      }
   }

   /**
    * The first call, and any streamlined call, only records ground state and cancels pulses, so no
    * jump or landing fires from stale history.
    */
   private void contact(float vertical, boolean onGround, boolean streamlined) {
      if (!motionHistory || streamlined) {
         motionHistory = true;
         airTicks = 0;
         peakFall = 0F;
         jumpAge = landingAge = 2F;
         wasOnGround = onGround;
         return;
      }

      if (!onGround) {
         airTicks++;
         peakFall = Math.max(peakFall, Math.max(0F, -vertical));
         // A takeoff needs the last tick grounded and upward speed above 0.08; vertical 0.42 gives
         // strength 0.084.
         if (wasOnGround && vertical > 0.08F) {
            jumpAge = 0F;
            jumpStrength = clamp(vertical * 0.20F, 0.025F, 0.085F);
         }
      } else {
         // A landing needs at least three airborne ticks and a fall faster than 0.08; a peak fall
         // of 0.5 gives strength 0.115.
         if (!wasOnGround && airTicks >= 3 && peakFall > 0.08F) {
            landingAge = 0F;
            landingStrength = clamp(peakFall * 0.23F, 0.025F, 0.18F);
         }
         airTicks = 0;
         peakFall = 0F;
      }
      wasOnGround = onGround;
   }

   /**
    * Returns a sine-squared bump from 0 to 1 and back to 0 over the window that starts at delay
    * and lasts duration, and 0 outside it.
    */
   private static float pulse(float age, float delay, float duration) {
      float t = (age - delay) / duration;
      if (t <= 0F || t >= 1F) {
         return 0F;
      }
      float sine = (float) Math.sin(Math.PI * t);
      return sine * sine;
   }

   /**
    * band must be between 0 and BANDS - 1; partial is clamped to 0 through 1 by lerp.
    */
   public float angle(int band, float partial) {
      return lerp(oldAngle[band], angle[band], partial);
   }

   public float roll(float partial) {
      return lerp(oldRoll, roll, partial);
   }

   public float tabard(float partial) {
      return lerp(oldTabard, tabard, partial);
   }

   private static float lerp(float a, float b, float t) {
      return a + (b - a) * clamp(t, 0F, 1F);
   }

   private static float clamp(float n, float lo, float hi) {
      return Math.max(lo, Math.min(hi, n));
   }
}
