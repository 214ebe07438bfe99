/*
 * Exposes PostChain's passes field through a Mixin accessor, which returns the chain's own list
 * rather than a copy.
 */
package dev.mivaren.backport.mixin;

import java.util.List;

import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PostChain.class)
public interface PostChainAccess {
    @Accessor("passes")
    List<PostPass> aegis$passes();
}
