// Stand-in for the host class net.minecraft.world.item.ShieldItem.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ShieldItem extends Item {
    public ShieldItem(Properties properties) {
        super(properties);
    }

    // Raising the shield: it is used until the use key is let go, and blocks once used for 5 ticks.
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public int getUseDuration(ItemStack stack) {
        return 72000;
    }
}
