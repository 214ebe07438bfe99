/*
 * Client-side visuals for berserker attacks: sword swing trails, a glint sweeping along the blade,
 * and hit sparks. The renderer calls sample each frame per owner to record edge positions, impact
 * stores network impact packets, tick expires stale entries, and world draws trails and hits after
 * particles. All state is static and is dropped by check whenever the client level object changes.
 * Hand-space trails are emitted straight into the hand buffer during sample, while world-space
 * trails and hits are batched into the world buffer and flushed in world.
 */
package dev.mivaren.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mivaren.backport.CollectionsCompat;
import dev.mivaren.backport.MathCompat;
import dev.mivaren.backport.event.ClientTickEvent;
import dev.mivaren.mechanic.BerserkerMotion;
import dev.mivaren.network.BerserkerImpactPayload;
import dev.mivaren.network.BerserkerStatePayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "mivaren", value = Dist.CLIENT)
public final class BerserkerBladeEffects {
    /**
     * Trail per entity id, impacts in arrival order, and recently accepted impact keys used to
     * drop duplicate packets.
     */
    private static final Map<Integer, Trail> TRAILS = new HashMap<>();
    private static final List<Impact> HITS = new ArrayList<>();
    private static final LinkedHashSet<Key> SEEN = new LinkedHashSet<>();
    /**
     * Used for vertices already in final render space, so no extra transform applies.
     */
    private static final Matrix4f IDENTITY = new Matrix4f();
    private static Object level;

    private static int acceptedHits; private static int acceptedBlocks; private static int trailQuads; private static int viewQuads; private static int worldQuads;
    /**
     * Counters below are only updated when this system property is set; verifyQa expects exactly 5
     * entity contacts, at least 1 block contact and at least 2 quads in each view.
     */
    private static final boolean QA = Boolean.getBoolean("aegis.berserker.combat-preview");
    private BerserkerBladeEffects() { }
    private record Key(int attacker, int serial, int target, int kind) { }
    private record Impact(BerserkerImpactPayload packet, double start) { }
    private static final class Trail {
        final BerserkerEffectGeometry.History history = new BerserkerEffectGeometry.History();
        /**
         * view records whether samples are in hand space or world space; seen is the partial-tick
         * time of the last sample, used for expiry.
         */
        boolean view; boolean heavy; double seen; float strength; int phase;
    }
    // Drops all cached effects when the client level changes.
    private static void check() { ClientLevel now = Minecraft.m_91087_().f_91073_; if (level != now) { level=now; TRAILS.clear(); HITS.clear(); SEEN.clear(); } }

    public static void impact(BerserkerImpactPayload p) {
        check(); Minecraft mc = Minecraft.m_91087_();
        // Ignored beyond 48 blocks from the player (2304 is the squared distance).
        if (mc.f_91073_==null || mc.f_91074_==null || !p.valid() || p.point().m_82557_(mc.f_91074_.m_20182_())>2304D) return;
        // Keys stay in insertion order, so once more than 128 are held the oldest is evicted and a
        // very old duplicate could be accepted again.
        Key key=new Key(p.attacker(),p.serial(),p.target(),p.kind()); if (!SEEN.add(key)) return; while(SEEN.size()>128) CollectionsCompat.removeFirst(SEEN);
        // At most 32 impacts are kept; the oldest is dropped to make room.
        if (HITS.size()>=32) CollectionsCompat.removeFirst(HITS); HITS.add(new Impact(p,mc.f_91073_.m_46467_()));
        if(QA){ if(p.kind()==0)acceptedHits++; else acceptedBlocks++; }
    }
    @SubscribeEvent public static void tick(ClientTickEvent.Post e) {
        // Impacts live 10 game ticks, one longer than drawImpact shows them.
        check(); Minecraft mc=Minecraft.m_91087_(); if(mc.f_91073_==null||mc.m_91104_())return; long now=mc.f_91073_.m_46467_(); HITS.removeIf(h->now-h.start>10);
        // A trail goes when unsampled for over 3 ticks or when its entity no longer counts as
        // active, including when it is gone from the level.
        TRAILS.entrySet().removeIf(x->now-x.getValue().seen>3||!ClientBerserkerState.active(mc.f_91073_.m_6815_(x.getKey()) instanceof LivingEntity l?l:null));
    }
    static String qa(){return "entity contacts="+acceptedHits+", block contacts="+acceptedBlocks+", trail quads="+trailQuads+", first person="+viewQuads+", third person="+worldQuads;}
    static void verifyQa(){if(acceptedHits!=5||acceptedBlocks<1||viewQuads<2||worldQuads<2)throw new IllegalStateException("Incomplete effects QA: "+qa());}

    static void sample(PoseStack poses, MultiBufferSource buffers, LivingEntity owner, int phase, float age, int serial, BerserkerMotion.Weapon geometry, boolean view, float partial) {
        // The glint is drawn before any check, so it shows even when no trail is recorded.
        check(); Minecraft mc=Minecraft.m_91087_(); glint(poses,buffers,geometry,phase,age,serial,view);
        if(mc.f_91073_==null||mc.f_91080_!=null||mc.f_91073_.m_6815_(owner.m_19879_())!=owner)return;
        // Leaving an attack phase discards the trail so the next swing starts fresh.
        if(!BerserkerMotion.attack(phase)){TRAILS.remove(owner.m_19879_());return;}
        if(owner.m_20238_(mc.f_91063_.m_109153_().m_90583_())>1024D)return; BerserkerStatePayload state=ClientBerserkerState.get(owner.m_19879_()); if(state==null)return;
        // No new trails past 64, but existing ones keep updating.
        if(TRAILS.size()>=64&&!TRAILS.containsKey(owner.m_19879_()))return;
        Trail trail=TRAILS.computeIfAbsent(owner.m_19879_(),k->new Trail());
        // Hand and world samples live in different coordinate spaces, so switching view
        // invalidates the history.
        if(trail.view!=view){trail.history.clear();trail.view=view;}
        int edge=BerserkerEffectGeometry.edge(phase,serial,view); Matrix4f pose=poses.m_85850_().m_252922_(); Vec3 camera=view?Vec3.f_82478_:mc.f_91063_.m_109153_().m_90583_();
        // Base and tip are model-pixel points on the blade edge; in world mode the pose is
        // camera-relative, so adding the camera gives world coordinates, while in first person the
        // camera term is zero and points stay in view space.
        Vec3 base=transformed(pose,geometry.point(new Vec3(edge*2.45,5.5,0.19))).m_82549_(camera);
        Vec3 tip=transformed(pose,geometry.point(new Vec3(edge*2.45,edge>0?24.7:22.9,0.19))).m_82549_(camera);
        double now=mc.f_91073_.m_46467_()+(double)partial;trail.heavy=phase==5;trail.phase=phase;trail.seen=now;trail.strength=BerserkerEffectGeometry.strength(phase,age,serial);
        trail.history.add(state.serial(),now,base,tip,BerserkerEffectGeometry.lifetime(trail.heavy));
        if(view)trail(buffers.m_6299_(BerserkerEffectType.HAND),trail,now,Vec3.f_82478_);
    }
    /**
     * Divides by 16 to turn model pixels into blocks before applying the pose.
     */
    private static Vec3 transformed(Matrix4f pose, Vec3 vec) { Vector3f v=pose.transformPosition(new Vector3f((float)vec.f_82479_/16F,(float)vec.f_82480_/16F,(float)vec.f_82481_/16F)); return new Vec3(v.x,v.y,v.z); }

    @SubscribeEvent public static void world(RenderLevelStageEvent e) {
        if(e.getStage()!=RenderLevelStageEvent.Stage.AFTER_PARTICLES)return; check(); Minecraft mc=Minecraft.m_91087_();
        if(mc.f_91073_==null)return; double now=mc.f_91073_.m_46467_()+(double)e.getPartialTick(); Vec3 c=e.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffers=mc.m_91269_().m_110104_(); VertexConsumer consumer=buffers.m_6299_(BerserkerEffectType.WORLD); boolean first=mc.f_91066_.m_92176_().m_90612_();
        // World pass skips hand-space trails, trails not sampled in the last 1.25 ticks, and the
        // local player's trail while in first person.
        for(Map.Entry<Integer,Trail> entry:TRAILS.entrySet()){Trail t=entry.getValue(); if(!t.view&&!(now-t.seen>1.25)&&!(first&&mc.f_91074_!=null&&entry.getKey()==mc.f_91074_.m_19879_()))trail(consumer,t,now,c);}
        for(Impact h:HITS)drawImpact(consumer,h,(float)(now-h.start),c);
        // Flushes the world effect buffer here; hand-buffer geometry is not flushed by this
        // method.
        buffers.m_109912_(BerserkerEffectType.WORLD);
    }

    private static void trail(VertexConsumer consumer, Trail trail, double now, Vec3 c) {
        // Needs two samples to form a segment; hand trails fade over 80% of the normal lifetime.
        List<BerserkerEffectGeometry.Sample> list=trail.history.samples(); if(list.size()<2||trail.strength<=0F)return; double life=BerserkerEffectGeometry.lifetime(trail.heavy)*(trail.view?.80D:1D);
        for(int i=1;i<list.size();i++){BerserkerEffectGeometry.Sample first=list.get(i-1);BerserkerEffectGeometry.Sample second=list.get(i);double a1=(now-first.time())/life,a2=(now-second.time())/life;
            // Fade follows (1-a)^1.7, where a is sample age over lifetime: at a=0.5 that is about
            // 0.31, so a light full-strength world trail (max 88) gets alpha about 27.
            if(a1>1||a2<0||second.tip().m_82554_(first.tip())<.002D)continue; float s1=(float)Math.pow(Math.max(0,1-a1),1.7),s2=(float)Math.pow(Math.max(0,1-a2),1.7);
            double max=(trail.heavy?108D:88D)*trail.strength*(trail.view?.55D:1D);
            // Bases creep toward the tip as they age, up to 45% at a=1 and capped at 80%,
            // narrowing old parts of the trail.
            Vec3 b1=first.base().m_165921_(first.tip(),MathCompat.clamp(a1*.45,0,.8)).m_82546_(c),t1=first.tip().m_82546_(c),b2=second.base().m_165921_(second.tip(),MathCompat.clamp(a2*.45,0,.8)).m_82546_(c),t2=second.tip().m_82546_(c);
            // Inner band runs from the base to 82% of the way to the tip, fading in from zero
            // alpha; the outer band then fades from full to 38% at the tip.
            strip(consumer,b1,b1.m_165921_(t1,.82),b2,b2.m_165921_(t2,.82),0,(int)(max*s1),0,(int)(max*s2),0xAAA4B4);
            strip(consumer,b1.m_165921_(t1,.82),t1,b2.m_165921_(t2,.82),t2,(int)(max*s1),(int)(max*s1*.38),(int)(max*s2),(int)(max*s2*.38),0xD5D9DF);
            if(QA){trailQuads+=2;if(trail.view)viewQuads+=2;else worldQuads+=2;}
        }
    }
    private static void strip(VertexConsumer c,Vec3 a1,Vec3 a2,Vec3 b1,Vec3 b2,int aa,int aa2,int ba,int ba2,int rgb){vertex(c,IDENTITY,a1,rgb,aa);vertex(c,IDENTITY,a2,rgb,aa2);vertex(c,IDENTITY,b2,rgb,ba2);vertex(c,IDENTITY,b1,rgb,ba);}

    private static void glint(PoseStack poses,MultiBufferSource buffers,BerserkerMotion.Weapon geometry,int phase,float age,int serial,boolean view) {
        // Progress p maps to a height along the blade: y=2+19p, so p=0.5 gives y=11.5 with the
        // band spanning 1.4 pixels either side.
        float s=BerserkerEffectGeometry.glint(phase,age,serial); if(s<=0F)return; float p=phase==1?(age-13)/7F:(age-BerserkerMotion.activeStart(phase,serial)+2)/3F; double y=2F+19F*p,h=1.4D; VertexConsumer c=buffers.m_6299_(BerserkerEffectType.HAND); int alpha=(int)(s*(view?52:78));
        // Two sides times front and back faces give four quads, each joining an inner blade point
        // to the edge at z=0.19.
        for(int side:new int[]{-1,1})for(boolean back:new boolean[]{false,true}){double x1=side*1.54D,x2=side*2.47D,z=back?.875D:-.495D;Vec3 r=geometry.point(new Vec3(x1,y-h,z)),b=geometry.point(new Vec3(x2,y-h,0.19)),t=geometry.point(new Vec3(x2,y+h,0.19)),l=geometry.point(new Vec3(x1,y+h,z));quadModel(c,poses.m_85850_().m_252922_(),r,b,t,l,0xD6DBE3,alpha);}
    }
    /**
     * Flash plane uses the hit direction and its cross with the view ray; if that is near zero it
     * falls back to world up, then to the x axis. Radius is 0.46 heavy or 0.29 light, times 0.7
     * when not primary, and the flash only shows on non-block hits in the first 3.2 ticks.
     */
    private static void drawImpact(VertexConsumer consumer,Impact impact,float age,Vec3 c){BerserkerImpactPayload p=impact.packet;if(age<0||age>9)return;Vec3 normal=p.direction(),view=c.m_82546_(p.point()).m_82541_(),minor=normal.m_82537_(view).m_82541_();if(minor.m_82556_()<.01D)minor=normal.m_82537_(new Vec3(0,1,0)).m_82541_();if(minor.m_82556_()<.01D)minor=new Vec3(1,0,0);Vec3 origin=p.point().m_82549_(view.m_82490_(.035D)).m_82546_(c);boolean block=p.kind()==2;float r=(p.heavy()?.46F:.29F)*(p.primary()?1F:.7F);if(!block&&age<3.2D){float fade=1-BerserkerMotion.smooth(age/3.2F);Vec3 major=normal.m_82490_(r*(.7D+.3D*BerserkerMotion.smooth(age/2F))),thin=minor.m_82490_(.045D*fade);diamond(consumer,origin,major,thin,0xDFDCE2,(int)(190*fade));diamond(consumer,origin,minor.m_82490_(r*.34D),normal.m_82490_(.027D*fade),0xBAB3C8,(int)(115*fade));}
        // Spark offsets come from hashed packet fields, so every frame redraws the same pattern;
        // each spark moves linearly with age and drops by 0.003*age².
        int n=p.heavy()?8:5;for(int i=0;i<n;i++){double s1=unit(p.serial()*31+p.target()*17+i*251),s2=unit(p.serial()*97+i*113);Vec3 d=normal.m_82490_(.017D+s1*.037D).m_82549_(minor.m_82490_((s2-.5D)*.075D));if(p.kind()!=0)d=d.m_82549_(p.normal().m_82490_(.025D+s1*.035D));else d=d.m_82549_(view.m_82490_(.008D));Vec3 pos=origin.m_82549_(d.m_82490_(age)).m_82520_(0,-.003D*age*age,0);float fade=1-BerserkerMotion.smooth(age/(block?9F:7.5F));if(fade<=0)continue;double size=(block?.035D:.017D)*(1+s1*.7D);diamond(consumer,pos,normal.m_82490_(size*(block?1D:2.8D)),minor.m_82490_(size),block?p.color():(i%3==0?0xC1B7CB:0xD1CED0),(int)((block?115:175)*fade));}}
    // Integer hash of the seed mapped to [0, 1].
    private static double unit(int x){x^=x>>>16;x*=0x7FEB352D;x^=x>>>15;return (x&65535)/65535D;}
    /**
     * Emits one quad whose corners are o±a and o±b.
     */
    private static void diamond(VertexConsumer c,Vec3 o,Vec3 a,Vec3 b,int rgb,int alpha){vertex(c,IDENTITY,o.m_82549_(a),rgb,alpha);vertex(c,IDENTITY,o.m_82549_(b),rgb,alpha);vertex(c,IDENTITY,o.m_82546_(a),rgb,alpha);vertex(c,IDENTITY,o.m_82546_(b),rgb,alpha);}
    /**
     * Corners are model pixels, scaled by 1/16 to blocks under the given pose.
     */
    private static void quadModel(VertexConsumer c,Matrix4f pose,Vec3 a,Vec3 b,Vec3 d,Vec3 e,int rgb,int alpha){for(Vec3 v:new Vec3[]{a,b,d,e})vertex(c,pose,v.m_82490_(.0625D),rgb,alpha);}

    /**
     * Alpha is clamped to 0–255, so negative or oversized fade values stay valid.
     */
    private static void vertex(VertexConsumer c,Matrix4f m,Vec3 p,int rgb,int alpha){c.m_252986_(m,(float)p.f_82479_,(float)p.f_82480_,(float)p.f_82481_).m_6122_(rgb>>16&255,rgb>>8&255,rgb&255,MathCompat.clamp(alpha,0,255)).m_5752_();}
}
