/*
 * Describes one aura effect event: a dimension, an event number, an owner, a variant, an origin
 * and end point, and up to four contact points each flagged primary or not. The codec writes these
 * in declaration order, each point as three doubles and the contacts behind a one-byte count, and
 * the decoder reads them back in that order. valid() is a separate check on ranges, finiteness,
 * distances and the primary count.
 */
package dev.mivaren.network;

import dev.mivaren.MivaRen;
import dev.mivaren.backport.network.CustomPacketPayload;
import dev.mivaren.backport.network.StreamCodec;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record AuraEffectPayload(ResourceLocation dimension, long event, int owner, int variant, Vec3 origin, Vec3 end,
    List<Contact> contacts) implements CustomPacketPayload {

    public record Contact(Vec3 point, boolean primary) { }

    public AuraEffectPayload {
        // List.copyOf makes contacts unmodifiable and throws on a null list or null element, so a
        // payload's contacts cannot change after construction.
        contacts = List.copyOf(contacts);
    }

    public static final Type<AuraEffectPayload> TYPE = new Type<>(MivaRen.id("aura_effect"));
    public static final StreamCodec<FriendlyByteBuf, AuraEffectPayload> STREAM_CODEC = StreamCodec.of(
        (b, p) -> {
            b.m_130085_(p.dimension);
            b.writeLong(p.event);
            b.m_130130_(p.owner);
            b.writeByte(p.variant);
            write(b, p.origin);
            write(b, p.end);
            b.writeByte(p.contacts.size());
            for (Contact contact : p.contacts) {
                write(b, contact.point);
                b.writeBoolean(contact.primary);
            }
        },
        b -> {
            var dimension = b.m_130281_();
            long event = b.readLong();
            int owner = b.m_130242_();
            // Variant was written as one byte, so readUnsignedByte yields 0..255; a variant of -1,
            // for example, decodes as 255, which valid() rejects.
            int variant = b.readUnsignedByte();
            var origin = read(b);
            var end = read(b);
            int count = b.readUnsignedByte();
            // The count check runs before any contact is read or allocated; a count byte of 5, for
            // example, throws DecoderException here.
            if (count > 4) {
                throw new DecoderException("Aura contact limit");
            }
            List<Contact> contacts = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                // The point is read before the boolean inside this argument list, matching the
                // write order of point then primary.
                contacts.add(new Contact(read(b), b.readBoolean()));
            }
            return new AuraEffectPayload(dimension, event, owner, variant, origin, end, contacts);
        });

    private static void write(FriendlyByteBuf buffer, Vec3 vec) {
        buffer.writeDouble(vec.f_82479_);
        buffer.writeDouble(vec.f_82480_);
        buffer.writeDouble(vec.f_82481_);
    }

    private static Vec3 read(FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    public boolean valid() {
        if (this.dimension == null || this.variant < 0 || this.variant > 2 || !finite(this.origin) || !finite(this.end)
            || this.origin.m_82557_(this.end) > 25.01 || this.contacts.size() > 4) {
            return false;
        }
        int primary = 0;
        // Each contact must be finite and lie within 25.01 of origin and 2.57 of end as measured
        // by m_82557_.
        for (Contact contact : this.contacts) {
            if (!finite(contact.point) || contact.point.m_82557_(this.origin) > 25.01
                || contact.point.m_82557_(this.end) > 2.57) {
                return false;
            }
            // && skips the increment for non-primary contacts; the second primary contact raises
            // the count to 2 and fails.
            if (contact.primary && ++primary > 1) {
                return false;
            }
        }
        return true;
    }

    private static boolean finite(Vec3 point) {
        // A null point yields false rather than throwing; f_82479_ and f_82481_ may reach
        // 30,000,000 inclusive, while f_82480_ must stay below 1,000,000.
        return point != null && Double.isFinite(point.f_82479_) && Double.isFinite(point.f_82480_)
            && Double.isFinite(point.f_82481_) && Math.abs(point.f_82479_) <= 30_000_000.0
            && Math.abs(point.f_82481_) <= 30_000_000.0 && Math.abs(point.f_82480_) < 1_000_000.0;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
