/*
 * Caches the latest synced dash state per entity id, stamped with the client level's game time
 * when it arrives. Readers go through get, which drops stale or future-stamped entries. Tick
 * counts and cooldowns are extrapolated from the stamp, so values move between packets.
 */
package dev.mivaren.taran.client;

import dev.mivaren.taran.combat.Deployment;
import dev.mivaren.taran.network.TaranNetwork;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class ClientState {
    private record Entry(TaranNetwork.State state,long tick){}
    private static final Map<Integer,Entry> STATES=new HashMap<>();
    /**
     * With no level loaded, time is 0, so any entry stamped later reads as future and is dropped.
     */
    private static long time(){ ClientLevel level=Minecraft.m_91087_().f_91073_; return level==null?0:level.m_46467_(); }
    public static void accept(TaranNetwork.State s){ STATES.put(s.entityId(),new Entry(s,time())); }
    public static void clear(){ STATES.clear(); }
    // Entries older than 25 ticks, or stamped in the future, are dropped as stale.
    public static TaranNetwork.State get(int id){ Entry e=STATES.get(id); if(e!=null&&time()-e.tick<=25&&time()>=e.tick)return e.state; STATES.remove(id); return null; }
    public static boolean dashing(int id){ TaranNetwork.State s=get(id); return s!=null&&s.phase()==2; }
    /**
     * Reads the map directly, without the staleness check. For example, a state with ticks 3
     * stamped at 100, read at 102 with partial 0.5, gives 5.5.
     */
    public static float ticks(int id,float partial){ Entry e=STATES.get(id); return e==null?0:e.state.ticks()+(time()-e.tick)+partial; }
    /**
     * Remaining cooldown is the synced value minus the elapsed ticks, floored at 0. For example,
     * 40 stamped at 100 and read at 110 gives 30.
     */
    public static int cooldown(int id){ TaranNetwork.State s=get(id); Entry e=STATES.get(id); return s==null?0:Math.max(0,s.cooldown()-(int)(time()-e.tick)); }
    public static float brace(int id,float partial){ return deployment(id,partial).brace(); }
    public static Deployment deployment(int id,float partial){ TaranNetwork.State s=get(id); return s==null?Deployment.IDLE:Deployment.sample(s.phase(),ticks(id,partial),s.outcome(),s.power()); }
    /**
     * In phase 3, recoil follows half a sine over the first 4 ticks. At 2 ticks it is sin(π/2) =
     * 1, and from 4 ticks on it stays at sin(π) ≈ 0.
     */
    public static float recoil(int id,float partial){ TaranNetwork.State s=get(id); return s!=null&&s.phase()==3?(float)Math.sin(Math.min(ticks(id,partial),4)/4*Math.PI):0; }
    public static float power(int id){ TaranNetwork.State s=get(id); return s==null?0:s.power(); }
    private ClientState(){}
}
