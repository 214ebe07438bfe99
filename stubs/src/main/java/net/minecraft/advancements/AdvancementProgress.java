// Stand-in for the host class net.minecraft.advancements.AdvancementProgress.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AdvancementProgress {
    private final List<List<String>> requirements;
    private final Set<String> obtained = new LinkedHashSet<>();

    public AdvancementProgress(Advancement advancement) {
        this.requirements = advancement.requirements();
    }

    public boolean m_8193_() {
        if (requirements.isEmpty()) return false;
        for (List<String> group : requirements) {
            if (group.stream().noneMatch(obtained::contains)) return false;
        }
        return true;
    }

    public boolean isDone() {
        return m_8193_();
    }

    // Marks a criterion done; false when unknown or already done.
    public boolean grant(String criterion) {
        boolean known = requirements.stream().anyMatch(g -> g.contains(criterion));
        return known && obtained.add(criterion);
    }

    @Override
    public String toString() {
        return "done=" + m_8193_() + " " + obtained;
    }
}
