// Stand-in for the host class net.minecraft.world.level.levelgen.WorldOptions.
package net.minecraft.world.level.levelgen;


public class WorldOptions {
    private final long seed;
    private final boolean generateStructures;
    private final boolean generateBonusChest;

    public WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
        this.seed = seed;
        this.generateStructures = generateStructures;
        this.generateBonusChest = generateBonusChest;
    }

    @Override
    public String toString() {
        return "WorldOptions[seed=" + seed + ", structures=" + generateStructures + ", bonusChest=" + generateBonusChest + "]";
    }
}
