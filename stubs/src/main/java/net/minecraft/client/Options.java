// Stand-in for the host class net.minecraft.client.Options.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.sounds.SoundSource;
import org.lwjgl.glfw.GLFW;

/**
 * Every option starts at its default here, and nothing is read from or saved to options.txt, which
 * Minecraft's Options loads when it is built.
 */
public class Options {
    public final KeyMapping f_92085_ = new KeyMapping("key.forward", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_W, "key.categories.movement");
    public final KeyMapping f_92086_ = new KeyMapping("key.left", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_A, "key.categories.movement");
    public final KeyMapping f_92087_ = new KeyMapping("key.back", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_S, "key.categories.movement");
    public final KeyMapping f_92088_ = new KeyMapping("key.right", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_D, "key.categories.movement");
    public final KeyMapping f_92089_ = new KeyMapping("key.jump", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_SPACE, "key.categories.movement");
    public final KeyMapping f_92090_ = new KeyMapping("key.sneak", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_SHIFT, "key.categories.movement");
    public final KeyMapping f_92091_ = new KeyMapping("key.sprint", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_CONTROL, "key.categories.movement");
    public final KeyMapping f_92095_ = new KeyMapping("key.use", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, "key.categories.gameplay");
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, "key.categories.gameplay");
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F5, "key.categories.misc");
    /**
     * These readable names alias the SRG fields above, so both names reach the same mapping
     * object; Minecraft's class has a single field for each mapping.
     */
    public final KeyMapping keyUp = f_92085_, keyLeft = f_92086_, keyDown = f_92087_, keyRight = f_92088_;
    public final KeyMapping keyJump = f_92089_, keyShift = f_92090_, keySprint = f_92091_;
    public final KeyMapping keyUse = f_92095_, keyAttack = f_92096_;

    // hideGui is read by SRG name in live code and written by readable name in the QA scripts: one field at run time
    // (standin.mixin.FieldNames).
    public boolean f_92062_;
    public boolean hideGui;
    public TutorialSteps tutorialStep = TutorialSteps.NONE;
    public boolean pauseOnLostFocus = true;
    public boolean onboardAccessibility = true;
    public String languageCode = "en_us";

    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Double> fovEffectScale = new OptionInstance<>(1.0D);
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>(1.0D);
    private final OptionInstance<Double> sensitivity = new OptionInstance<>(0.5D);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<Integer> simulationDistance = new OptionInstance<>(12);
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>(120);
    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>(true);
    private final OptionInstance<Boolean> bobView = new OptionInstance<>(true);
    private final Map<SoundSource, OptionInstance<Double>> volumes = new HashMap<>();

    public CameraType m_92176_() {
        return this.cameraType;
    }

    public CameraType getCameraType() {
        return m_92176_();
    }

    public void m_92157_(CameraType type) {
        this.cameraType = type;
    }

    public void setCameraType(CameraType type) {
        m_92157_(type);
    }

    public OptionInstance<Double> getSoundSourceOptionInstance(SoundSource source) {
        return this.volumes.computeIfAbsent(source, s -> new OptionInstance<>(1.0D));
    }

    // The volume slider of one source (0..1).
    public float m_92147_(SoundSource source) {
        return getSoundSourceOptionInstance(source).m_231551_().floatValue();
    }

    public OptionInstance<Integer> m_231837_() {
        return this.fov;
    }

    public OptionInstance<Integer> fov() {
        return m_231837_();
    }

    public OptionInstance<Double> m_231924_() {
        return this.fovEffectScale;
    }

    public OptionInstance<Double> m_231925_() {
        return this.screenEffectScale;
    }

    public OptionInstance<Double> screenEffectScale() {
        return m_231925_();
    }

    public OptionInstance<ParticleStatus> m_231929_() {
        return this.particles;
    }

    public OptionInstance<Double> m_231964_() {
        return this.sensitivity;
    }

    public OptionInstance<Double> sensitivity() {
        return m_231964_();
    }

    public OptionInstance<Integer> renderDistance() {
        return this.renderDistance;
    }

    public OptionInstance<Integer> simulationDistance() {
        return this.simulationDistance;
    }

    public OptionInstance<Integer> guiScale() {
        return this.guiScale;
    }

    public OptionInstance<Integer> framerateLimit() {
        return this.framerateLimit;
    }

    public OptionInstance<Boolean> enableVsync() {
        return this.enableVsync;
    }

    public OptionInstance<Boolean> bobView() {
        return this.bobView;
    }
}
