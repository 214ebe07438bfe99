// Stand-in for the host class net.minecraft.world.effect.MobEffect.
package net.minecraft.world.effect;

public class MobEffect {
    private final String id;
    private final boolean beneficial;

    /**
     * Takes an id and a beneficial flag, unlike the game's constructor, which takes a category and
     * a colour.
     */
    public MobEffect(String id, boolean beneficial) {
        this.id = id;
        this.beneficial = beneficial;
    }

    @Override
    public String toString() {
        return id;
    }
}
