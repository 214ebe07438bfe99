/*
 * Plans and carries out a spread volley in which each rifle shoots a different target. select()
 * gathers up to twelve visible, threatening or pointed-at entities in a cone in front of the
 * player. It lists the aims that fit for each rifle, then searches every combination of choices
 * for the one that covers the most distinct targets at the lowest cost. tick() then turns each
 * rifle a little at a time toward its target until four ticks before that rifle's fire tick, and
 * fires it on that tick. Once every shot is done it shows the player a single hit-or-miss message.
 * The player's eye, yaw and pitch are recorded at the order, so later sector checks use the view
 * the player had when giving the order.
 */
package dev.mivaren.commander;

import dev.mivaren.backport.CollectionsCompat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.Vec3;

/** Splits a volley across rifles, each aimed at a distinct target and fired on its own tick. */
public final class CommanderSpreadVolley {
  public static final float DAMAGE_PER_TARGET = 18F;
  public static final float HALF_SECTOR = 28F;
  private static final int CANDIDATE_LIMIT = 12;

  /**
   * One rifle's part in the volley. initial is the aim picked by select(), and a null initial
   * means the rifle never fires. target becomes null once it is lost; the rifle then stops
   * steering but still fires along its current aim.
   */
  private static final class Shot {
    final CommanderEchoEntity rifle;
    final int fire;
    final CommanderVolley.Aim initial;
    UUID target;
    boolean fired;

    Shot(CommanderEchoEntity rifle, int fire, CommanderVolley.Aim aim, LivingEntity target) {
      this.rifle = rifle;
      this.fire = fire;
      this.initial = aim;
      this.target = target == null ? null : target.getUUID();
    }
  }

  private final List<Shot> shots;
  /**
   * Entities already hit in this volley, so that one entity is damaged at most once even if
   * several rifles' traces reach it.
   */
  private final Set<UUID> intercepted = new HashSet<>();
  private final Set<UUID> hostileHits = new HashSet<>();
  private final float orderYaw;
  private final float orderPitch;
  private final Vec3 orderEye;
  private int hits;
  private boolean reported;

  private CommanderSpreadVolley(List<Shot> shots, ServerPlayer p) {
    this.shots = List.copyOf(shots);
    this.orderEye = p.getEyePosition();
    this.orderYaw = p.getYRot();
    this.orderPitch = p.getXRot();
  }

  /**
   * Assigns each rifle a distinct visible target in the sector, or an idle aim; returns null if no
   * rifle can aim.
   */
  public static CommanderSpreadVolley select(ServerPlayer p, List<CommanderEchoEntity> rifles) {
    Vec3 eye = p.getEyePosition();
    float yaw = p.getYRot();
    float pitch = p.getXRot();
    LivingEntity pointed = CommanderVolley.trace(p, eye, eye.add(p.getLookAngle().scale(32D))).entity();
    List<LivingEntity> candidates = p.level()
        .getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(32D),
            e -> CommanderVolley.eligible(p, e) && e.isPickable()
                && (e == pointed || (e instanceof Enemy && (!(e instanceof NeutralMob n)
                    || n.isAngryAt(p))) || e instanceof Mob m && m.getTarget() == p)
                && inSector(eye, yaw, pitch, point(e)) && visible(p, eye, e));
    // The pointed-at entity sorts first with a key of -1, since priority() is never negative. The
    // rest are ordered by priority, and ties are broken by entity id so the order does not change
    // between runs.
    candidates.sort(Comparator
        .<LivingEntity>comparingDouble(e -> e == pointed ? -1D : priority(eye, yaw, point(e)))
        .thenComparingInt(Entity::getId));
    // Limits the candidates because choose() tries every combination: with three rifles and up to
    // thirteen options each, that is at most 2197 leaves.
    if (candidates.size() > CANDIDATE_LIMIT) {
      candidates = candidates.subList(0, CANDIDATE_LIMIT);
    }
    var options = new ArrayList<List<Option>>();
    for (int i = 0; i < rifles.size(); i++) {
      var rifle = rifles.get(i);
      int fire = CommanderMotion.fireTick(false, i);
      var choices = new ArrayList<Option>();
      if (!rifle.isRemoved()) {
        for (LivingEntity target : candidates) {
          var aim = CommanderVolley.solution(rifle, point(target), fire);
          if (aim == null) {
            continue;
          }
          var breech = socket(rifle, fire, aim, "breech");
          if (breech.distanceToSqr(point(target)) > 1024D || !visible(p, breech, target)
              || !fits(p, rifle, fire, aim)) {
            continue;
          }
          // The lanes favour -12°, 0° and +12° from the player's yaw for rifles 0, 1 and 2. For
          // example, rifle 2 aiming 20° right has lane 8, which costs 64 plus a tenth of the
          // priority. The -10000 bonus makes the pointed target win whenever some rifle can take
          // it.
          double lane = Mth.wrapDegrees(aim.yaw() - yaw) - (i - 1) * 12;
          choices.add(new Option(target, aim, lane * lane + priority(eye, yaw, point(target)) * .1D
              - (target == pointed ? 10000 : 0)));
        }
        CommanderVolley.Aim idle = null;
        // The idle aim tries the rifle's lane offset first and then straight ahead; a compact
        // carry tries straight ahead only. Either way the player's pitch is clamped to the rig
        // limit.
        for (float offset : rifle.compactCarry() ? new float[] { 0F }
            : new float[] { (i - 1) * 12, 0F }) {
          float a = yaw + offset;
          var attempt = new CommanderVolley.Aim(a,
              Mth.clamp(pitch, -CommanderRig.MAX_PITCH, CommanderRig.MAX_PITCH));
          if (fits(p, rifle, fire, attempt)) {
            idle = attempt;
            break;
          }
        }
        if (idle != null) {
          choices.add(new Option(null, idle, 0D));
        }
        if (choices.isEmpty()) {
          // A null aim keeps the slot filled, so that choices line up by index with rifles; tick()
          // then marks that shot done at once.
          choices.add(new Option(null, null, 0D));
        }
        options.add(choices);
      } else {
        options.add(List.of(new Option(null, null, 0D)));
      }
    }
    var best = new Assignment();
    choose(options, 0, new ArrayList<>(), new HashSet<>(), 0, 0D, best);
    // Returns null when none of the chosen options has an aim.
    if (best.choices == null || best.choices.stream().allMatch(o -> o.aim == null)) {
      return null;
    }
    var shots = new ArrayList<Shot>();
    for (int i = 0; i < rifles.size(); i++) {
      var option = best.choices.get(i);
      shots.add(new Shot(rifles.get(i), CommanderMotion.fireTick(false, i), option.aim, option.target));
    }
    return new CommanderSpreadVolley(shots, p);
  }

  private record Option(LivingEntity target, CommanderVolley.Aim aim, double cost) {
  }

  private static final class Assignment {
    int count = -1;
    double cost = Double.POSITIVE_INFINITY;
    List<Option> choices;
  }

  /**
   * A depth-first search over the rifle slots, where used stops two rifles from sharing a target.
   * A result wins if it has more targets, or as many targets at a lower cost. Because both
   * comparisons are strict, the first combination found wins a tie. The last option and its target
   * are undone after each branch.
   */
  private static void choose(List<List<Option>> options, int slot, List<Option> selected,
      Set<UUID> used, int count, double cost, Assignment best) {
    if (slot == options.size()) {
      if (count > best.count || (count == best.count && cost < best.cost)) {
        best.count = count;
        best.cost = cost;
        best.choices = List.copyOf(selected);
      }
      return;
    }
    for (Option option : options.get(slot)) {
      UUID id = option.target == null ? null : option.target.getUUID();
      if (id != null && !used.add(id)) {
        continue;
      }
      selected.add(option);
      choose(options, slot + 1, selected, used, count + (id == null ? 0 : 1),
          cost + option.cost, best);
      CollectionsCompat.removeLast(selected);
      if (id != null) {
        used.remove(id);
      }
    }
  }

  public CommanderVolley.Aim solution(int slot) {
    return shots.get(slot).initial;
  }

  private static boolean fits(ServerPlayer p, CommanderEchoEntity e, int fire,
      CommanderVolley.Aim aim) {
    return CommanderFigureData.fitsCommand(p, e.position(), e.visualYaw(0F), aim.yaw(),
        e.compactCarry(), fire, aim.pitch())
        && CommanderVolley.safeOrigin(p, e.position(), socket(e, fire, aim, "breech"));
  }

  /**
   * Poses the rifle at its own fire tick, using that tick as the animation age, and places the
   * socket with the aim's yaw. This shows where the shot will start when the rifle fires.
   */
  private static Vec3 socket(CommanderEchoEntity e, int fire, CommanderVolley.Aim aim,
      String socket) {
    return CommanderRig.world(CommanderRig.pose(e.compactCarry(), fire, fire, aim.pitch())
        .get("rifle").point(CommanderRig.socket(socket)), e.position(), aim.yaw());
  }

  private static Vec3 point(LivingEntity e) {
    return e.getBoundingBox().getCenter();
  }

  /**
   * Accepts points between 0.2 and 32 blocks away that lie within ±28° of yaw and ±30° of pitch.
   * Yaw is found with atan2(-x, z), and pitch is negated so that looking up is negative, following
   * the game's rotation signs.
   */
  private static boolean inSector(Vec3 origin, float yaw, float pitch, Vec3 point) {
    var v = point.subtract(origin);
    if (v.lengthSqr() > 1024D || v.lengthSqr() < .04D) {
      return false;
    }
    double y = Math.toDegrees(Math.atan2(-v.x, v.z));
    double x = -Math.toDegrees(Math.atan2(v.y, v.horizontalDistance()));
    return Math.abs(Mth.wrapDegrees(y - yaw)) <= HALF_SECTOR
        && Math.abs(x - pitch) <= CommanderRig.MAX_PITCH;
  }

  /**
   * Twice the degrees off the aim line plus the distance, where lower comes first. For example, a
   * target 10° off and 8 blocks away scores 28.
   */
  private static double priority(Vec3 eye, float yaw, Vec3 point) {
    var v = point.subtract(eye);
    return Math.abs(Mth.wrapDegrees(Math.toDegrees(Math.atan2(-v.x, v.z)) - yaw)) * 2D
        + v.length();
  }

  private static boolean visible(ServerPlayer p, Vec3 origin, LivingEntity target) {
    return CommanderVolley.trace(p, origin, point(target)).entity() == target;
  }

  /**
   * Steers each rifle toward its target until shortly before its fire tick, fires it, and reports
   * once all shots are done.
   */
  public void tick(ServerPlayer p, long age) {
    // Negative ages and finished volleys do nothing.
    if (reported || age < 0L) {
      return;
    }
    for (Shot shot : shots) {
      if (shot.fired) {
        continue;
      }
      if (shot.initial == null || shot.rifle.isRemoved()) {
        shot.fired = true;
        continue;
      }
      if (age >= shot.fire) {
        shot.fired = true;
        fire(p, shot);
        continue;
      }
      // Steering runs on even ticks up to the fire tick minus 4, and always at exactly fire - 4.
      // For example, with fire 10 it steers at ages 0, 2, 4 and 6, holds still from 7 to 9, and
      // fires at 10.
      if (age <= shot.fire - 4 && (age % 2L == 0L || age == shot.fire - 4) && shot.target != null) {
        if (!(p.serverLevel().getEntity(shot.target) instanceof
            LivingEntity target) || !CommanderVolley.eligible(p, target)
            || !inSector(orderEye, orderYaw, orderPitch, point(target))) {
          shot.target = null;
          continue;
        }
        var e = shot.rifle;
        var desired = CommanderVolley.solution(e, point(target), shot.fire);
        if (desired == null) {
          shot.target = null;
          continue;
        }
        // Each step turns the rifle at most 4° in yaw and 3° in pitch toward the solution. The
        // step must fit both the current pose and the pose at the fire tick, otherwise the target
        // is dropped.
        var aim = new CommanderVolley.Aim(
            e.commandYaw() + Mth.clamp(Mth.wrapDegrees(desired.yaw() - e.commandYaw()), -4F, 4F),
            e.commandPitch() + Mth.clamp(desired.pitch() - e.commandPitch(), -3F, 3F));
        var breech = socket(e, shot.fire, aim, "breech");
        if (breech.distanceToSqr(point(target)) > 1024D || !visible(p, breech, target)
            || !CommanderFigureData.fitsPose(p, e, age, aim.yaw(), aim.pitch())
            || !CommanderFigureData.fitsPose(p, e, shot.fire, aim.yaw(), aim.pitch())) {
          shot.target = null;
        } else {
          e.aim(aim.yaw(), aim.pitch());
        }
      }
    }
    if (shots.stream().allMatch(s -> s.fired)) {
      reported = true;
      p.displayClientMessage(Component.translatable(hits > 0
          ? "message.mivaren.commander.spread_hit"
          : "message.mivaren.commander.volley_miss", hits), true);
    }
  }

  private void fire(ServerPlayer p, Shot shot) {
    var e = shot.rifle;
    if (e.isRemoved() || !CommanderFigureData.fitsPose(p, e, shot.fire, e.commandYaw(),
        e.commandPitch())) {
      return;
    }
    // Fires along the rifle's current command aim, which may have been steered away from the
    // initial aim. The trace runs 32 blocks from the breech in the direction of the muzzle, and
    // the shot effects play whether or not anything is hit.
    var aim = new CommanderVolley.Aim(e.commandYaw(), e.commandPitch());
    var start = socket(e, shot.fire, aim, "breech");
    var muzzle = socket(e, shot.fire, aim, "muzzle");
    if (!CommanderVolley.safeOrigin(p, e.position(), start)) {
      return;
    }
    var hit = CommanderVolley.trace(p, start, start.add(muzzle.subtract(start).normalize().scale(32D)));
    CommanderEffects.shot(e, start, muzzle, hit, false);
    // The entity is added to intercepted before damage is tried, so a failed damage call still
    // keeps later shots from counting it. Only successful damage raises hits, and distinct Enemy
    // hits feed the advancement count.
    if (hit.entity() != null && CommanderVolley.eligible(p, hit.entity())
        && intercepted.add(hit.entity().getUUID())
        && CommanderVolley.damage(p, hit.entity(), e, start, DAMAGE_PER_TARGET)) {
      hits++;
      if (hit.entity() instanceof Enemy) {
        hostileHits.add(hit.entity().getUUID());
        MarshalAdvancements.dividedFire(p, hostileHits.size());
      }
    }
  }
}
