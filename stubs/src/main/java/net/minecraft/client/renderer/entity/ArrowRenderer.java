// Stand-in for the host class net.minecraft.client.renderer.entity.ArrowRenderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.projectile.AbstractArrow;
public class ArrowRenderer<T extends AbstractArrow> extends EntityRenderer<T> {
}
