// Stand-in for the host class net.minecraft.client.gui.screens.worldselection.WorldOpenFlows.
package net.minecraft.client.gui.screens.worldselection;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

// World creation is the launcher's: a request is recorded here, with the dimensions made from the registries, and the
// launcher (standin.Game) starts the integrated server with a new flat level for it after the client tick.
public class WorldOpenFlows {
    public record Request(String levelName, LevelSettings settings, WorldOptions options, WorldDimensions dimensions) {
    }

    public final List<Request> requests = new ArrayList<>();
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void createFreshLevel(String levelName, LevelSettings settings, WorldOptions options,
            Function<RegistryAccess, WorldDimensions> dimensions, Screen parent) {
        this.requests.add(new Request(levelName, settings, options, dimensions.apply(RegistryAccess.BUILTIN)));
        this.minecraft.setScreen(null);
    }
}
