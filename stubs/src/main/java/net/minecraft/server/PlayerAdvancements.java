// Stand-in for the host class net.minecraft.server.PlayerAdvancements.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.level.ServerPlayer;

// One player's advancement progress; each newly granted criterion is logged in `awarded`.
public class PlayerAdvancements {
    public final List<String> awarded = new ArrayList<>();

    private final Map<Advancement, AdvancementProgress> progress = new HashMap<>();

    // Made by the host for each joined player.
    public PlayerAdvancements(ServerPlayer player) {
    }

    public AdvancementProgress m_135996_(Advancement advancement) {
        return progress.computeIfAbsent(advancement, AdvancementProgress::new);
    }

    public AdvancementProgress getOrStartProgress(Advancement advancement) {
        return m_135996_(advancement);
    }

    public boolean m_135988_(Advancement advancement, String criterion) {
        AdvancementProgress p = m_135996_(advancement);
        boolean wasDone = p.m_8193_();
        if (!p.grant(criterion)) return false;
        // Only logs the criterion, while vanilla also grants the rewards and announces completion
        // when the advancement becomes done.
        awarded.add(advancement + " / " + criterion + (!wasDone && p.m_8193_() ? " (done)" : ""));
        return true;
    }

    public boolean award(Advancement advancement, String criterion) {
        return m_135988_(advancement, criterion);
    }
}
