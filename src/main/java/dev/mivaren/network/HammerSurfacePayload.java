/*
 * Describes one hammer surface event, either an impact or a ridge, in a given dimension: its
 * point, normal, direction and state, plus up to six placed rubble pieces. The compact constructor
 * copies rubble into an unmodifiable list. The codec writes each vector as three doubles and the
 * rubble as a count followed by part, base and scale for each piece. Decoding rejects only a count
 * outside 0 to 6; the full range checks live in valid(), which the decoder does not call.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;
import dev.mivaren.mechanic.HammerRubbleLayout;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record HammerSurfacePayload(ResourceLocation dimension, long action, int index, int kind, Vec3 point, Vec3 normal, Vec3 direction, int state, List<HammerRubbleLayout.Placed> rubble) implements CustomPacketPayload {
    /**
     * These are the only kind values valid() accepts, and kind goes over the wire as a single
     * byte.
     */
    public static final int IMPACT = 0, RIDGE = 1;
    public HammerSurfacePayload {
        // List.copyOf throws NullPointerException on a null list or a null element, so rubble can
        // never hold nulls.
        rubble = List.copyOf(rubble);
    }
    public HammerSurfacePayload(ResourceLocation dimension, long action, int index, int kind, Vec3 point, Vec3 normal, Vec3 direction, int state) {
        this(dimension, action, index, kind, point, normal, direction, state, List.of());
    }

    public static final Type<HammerSurfacePayload> TYPE = new Type<>(MivaRen.id("hammer_surface"));
    /**
     * kind and part are written with writeByte and read with readUnsignedByte, so only values from
     * 0 to 255 survive the round trip; -1, for example, comes back as 255. The count is checked
     * before the ArrayList is sized, which caps both the allocation and the loop at six.
     */
    public static final StreamCodec<FriendlyByteBuf,HammerSurfacePayload> STREAM_CODEC = StreamCodec.of((b,p)->{b.m_130085_(p.dimension);b.writeLong(p.action);b.m_130130_(p.index);b.writeByte(p.kind);write(b,p.point);write(b,p.normal);write(b,p.direction);b.m_130130_(p.state);b.m_130130_(p.rubble.size());for(var r:p.rubble){b.writeByte(r.part());write(b,r.base());b.writeFloat(r.scale());}},b->{var dimension=b.m_130281_();long action=b.readLong();int index=b.m_130242_(),kind=b.readUnsignedByte();var point=read(b);var normal=read(b);var direction=read(b);int state=b.m_130242_(),count=b.m_130242_();if(count<0||count>6)throw new IllegalArgumentException("Invalid hammer rubble count");var rubble=new ArrayList<HammerRubbleLayout.Placed>(count);for(int q=0;q<count;q++)rubble.add(new HammerRubbleLayout.Placed(b.readUnsignedByte(),read(b),b.readFloat()));return new HammerSurfacePayload(dimension,action,index,kind,point,normal,direction,state,rubble);});
    /**
     * Writes the components f_82479_, f_82480_ and f_82481_ in that order as doubles, 24 bytes per
     * vector, and read consumes them in the same order.
     */
    private static void write(FriendlyByteBuf b,Vec3 v){b.writeDouble(v.f_82479_);b.writeDouble(v.f_82480_);b.writeDouble(v.f_82481_);}private static Vec3 read(FriendlyByteBuf b){return new Vec3(b.readDouble(),b.readDouble(),b.readDouble());}
    /**
     * Checks the following: index is between 0 and 31, kind is IMPACT or RIDGE, and state is at
     * least 0. All vectors must be finite, and m_82556_() of normal and of direction must be
     * within 0.001 of 1. Rubble is allowed only for RIDGE, holds at most six pieces with distinct
     * parts from 0 to 5, each base m_82557_ point is under 16, and each scale lies between 0.45
     * and 1. For example, an IMPACT with one piece fails, as do two pieces that share part 2.
     */
    public boolean valid(){return index>=0&&index<32&&kind>=0&&kind<=RIDGE&&state>=0&&finite(point)&&finite(normal)&&finite(direction)&&Math.abs(normal.m_82556_()-1)<.001&&Math.abs(direction.m_82556_()-1)<.001&&rubble.size()<=6&&(kind==RIDGE||rubble.isEmpty())&&rubble.stream().map(HammerRubbleLayout.Placed::part).distinct().count()==rubble.size()&&rubble.stream().allMatch(r->r.part()>=0&&r.part()<6&&finite(r.base())&&r.base().m_82557_(point)<16&&Float.isFinite(r.scale())&&r.scale()>=.45F&&r.scale()<=1);}
    /**
     * NaN or an infinite value in any of the three components makes the vector fail.
     */
    private static boolean finite(Vec3 v){return Double.isFinite(v.f_82479_)&&Double.isFinite(v.f_82480_)&&Double.isFinite(v.f_82481_);}
    @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
}
