// Stand-in for the host class net.minecraft.client.renderer.block.model.ItemTransform.
package net.minecraft.client.renderer.block.model;

import org.joml.Vector3f;

// Rotation in degrees, translation and scale of an item in one display context.
public class ItemTransform {
    public static final ItemTransform NO_TRANSFORM = new ItemTransform(new Vector3f(), new Vector3f(), new Vector3f(1.0F, 1.0F, 1.0F));

    public final Vector3f f_111755_;
    public final Vector3f f_111756_;
    public final Vector3f f_111757_;

    public ItemTransform(Vector3f rotation, Vector3f translation, Vector3f scale) {
        this.f_111755_ = rotation;
        this.f_111756_ = translation;
        this.f_111757_ = scale;
    }
}
