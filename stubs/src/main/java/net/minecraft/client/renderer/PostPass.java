// Stand-in for the host class net.minecraft.client.renderer.PostPass.
package net.minecraft.client.renderer;

// One pass of a post chain: its program, read from the in target into the out target.
public class PostPass {
    final String program;
    private final EffectInstance effect;
    private final String inTarget;
    private final String outTarget;

    public PostPass(String program, String inTarget, String outTarget) {
        this.program = program;
        this.effect = new EffectInstance(program);
        this.inTarget = inTarget;
        this.outTarget = outTarget;
    }

    public EffectInstance m_110074_() { return effect; }

    @Override public String toString() { return inTarget + " -> " + effect + " -> " + outTarget; }
}
