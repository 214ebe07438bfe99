// Stand-in for the host class net.minecraft.client.multiplayer.MultiPlayerGameMode.
package net.minecraft.client.multiplayer;

// The client's block-breaking state: which block is being broken and how far.
public class MultiPlayerGameMode {
    public boolean isDestroying;
    public float destroyProgress;

    public void m_105276_() {
        this.isDestroying = false;
        this.destroyProgress = 0.0F;
    }
}
