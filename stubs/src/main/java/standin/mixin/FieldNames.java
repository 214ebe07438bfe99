// Stand-in for the reobfuscation of the mod's jar: a field the host declares under a readable and an SRG name is used under its SRG name alone, so both names are one field at run time.
package standin.mixin;

import static org.objectweb.asm.Opcodes.ASM9;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;

final class FieldNames {
    /** Declaring class, readable name, SRG name: the stand-in's fields that callers use under both names. */
    private static final String[] PAIRS = {
            "net/minecraft/world/entity/Entity tickCount f_19797_", "net/minecraft/world/entity/Entity invulnerableTime f_19802_",
            "net/minecraft/world/entity/Entity xo f_19854_", "net/minecraft/world/entity/Entity yo f_19855_",
            "net/minecraft/world/entity/Entity zo f_19856_", "net/minecraft/world/entity/Entity yRotO f_19859_",
            "net/minecraft/world/entity/Entity xRotO f_19860_",
            "net/minecraft/world/entity/LivingEntity yBodyRot f_20883_", "net/minecraft/world/entity/LivingEntity yBodyRotO f_20884_",
            "net/minecraft/world/entity/LivingEntity yHeadRot f_20885_", "net/minecraft/world/entity/LivingEntity yHeadRotO f_20886_",
            "net/minecraft/world/entity/LivingEntity attackAnim f_20921_", "net/minecraft/world/entity/LivingEntity oAttackAnim f_20920_",
            "net/minecraft/world/entity/LivingEntity hurtTime f_20916_", "net/minecraft/world/entity/LivingEntity hurtDuration f_20917_",
            "net/minecraft/world/entity/LivingEntity swinging f_20911_", "net/minecraft/world/entity/LivingEntity jumping f_20899_",
            "net/minecraft/world/entity/LivingEntity lerpX f_20904_", "net/minecraft/world/entity/LivingEntity lerpY f_20905_",
            "net/minecraft/world/entity/LivingEntity lerpZ f_20906_",
            "net/minecraft/world/entity/player/Abilities flying f_35935_", "net/minecraft/world/entity/player/Inventory selected f_35977_",
            "net/minecraft/client/Minecraft player f_91074_", "net/minecraft/client/Minecraft level f_91073_",
            "net/minecraft/client/Minecraft screen f_91080_", "net/minecraft/client/Options hideGui f_92062_",
            "net/minecraft/client/player/LocalPlayer input f_108618_",
            "net/minecraft/client/player/Input leftImpulse f_108566_", "net/minecraft/client/player/Input forwardImpulse f_108567_",
            "net/minecraft/client/player/Input jumping f_108572_", "net/minecraft/client/player/Input shiftKeyDown f_108573_",
    };
    private static final Map<String, String> SRG = new HashMap<>();
    private static final Set<String> READABLE = new HashSet<>();
    /** Per class: its superclass (or "") and the names of the fields it declares. */
    private static final Map<String, List<String>> CLASSES = new ConcurrentHashMap<>();

    static {
        for (String pair : PAIRS) {
            String[] words = pair.split(" ");
            SRG.put(words[0] + "." + words[1], words[2]);
            READABLE.add(words[1]);
        }
    }

    private FieldNames() {}

    /** The class with every readable-name field use of a pair turned to the SRG name; null when it uses none. */
    static byte[] apply(ClassLoader loader, byte[] bytes) {
        boolean[] renamed = {false};
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(reader, 0);
        reader.accept(new ClassVisitor(ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                return new MethodVisitor(ASM9, super.visitMethod(access, name, descriptor, signature, exceptions)) {
                    @Override
                    public void visitFieldInsn(int opcode, String owner, String field, String fieldDescriptor) {
                        String srg = READABLE.contains(field) ? srg(loader, owner, field) : null;
                        if (srg != null) renamed[0] = true;
                        super.visitFieldInsn(opcode, owner, srg == null ? field : srg, fieldDescriptor);
                    }
                };
            }
        }, 0);
        return renamed[0] ? writer.toByteArray() : null;
    }

    /** The SRG name of the field a use resolves to, found from its owner up the superclasses as the JVM resolves it; or null. */
    private static String srg(ClassLoader loader, String owner, String field) {
        for (String name = owner; name != null && !name.isEmpty(); ) {
            String srg = SRG.get(name + "." + field);
            if (srg != null) return srg;
            List<String> declared = CLASSES.computeIfAbsent(name, key -> declared(loader, key));
            if (declared.subList(1, declared.size()).contains(field)) return null;
            name = declared.get(0);
        }
        return null;
    }

    private static List<String> declared(ClassLoader loader, String name) {
        List<String> found = new ArrayList<>();
        try (InputStream in = loader.getResourceAsStream(name + ".class")) {
            if (in == null) return List.of("");
            ClassReader reader = new ClassReader(in);
            found.add(reader.getSuperName() == null ? "" : reader.getSuperName());
            reader.accept(new ClassVisitor(ASM9) {
                @Override
                public FieldVisitor visitField(int access, String field, String descriptor, String signature, Object value) {
                    found.add(field);
                    return null;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        } catch (IOException failure) {
            return List.of("");
        }
        return found;
    }
}
