// Stand-in for the Mixin transformer: reads the mixin configs named in META-INF/mods.toml and merges each mixin into its target class.
package standin.mixin;

import static org.objectweb.asm.Opcodes.*;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.MethodRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class MixinApplier {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;", PSEUDO = "Lorg/spongepowered/asm/mixin/Pseudo;",
            SHADOW = "Lorg/spongepowered/asm/mixin/Shadow;", INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;",
            ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;", INVOKER = "Lorg/spongepowered/asm/mixin/gen/Invoker;",
            WRAP_METHOD = "Lcom/llamalad7/mixinextras/injector/wrapmethod/WrapMethod;",
            WRAP_OPERATION = "Lcom/llamalad7/mixinextras/injector/wrapoperation/WrapOperation;",
            LOCAL = "Lcom/llamalad7/mixinextras/sugar/Local;",
            CI = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo",
            CIR = "org/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable",
            OPERATION = "standin/mixin/MixinOperation";

    /** What could not be applied (a missing target, method, field or injection point). */
    public static final List<String> PROBLEMS = Collections.synchronizedList(new ArrayList<>());

    public record Mixin(ClassNode node, int priority) {}

    private MixinApplier() {}

    /** Target class (internal name) to the mixins of the configs in the loader's META-INF/mods.toml, both sides. */
    static Map<String, List<Mixin>> read(ClassLoader loader) {
        Map<String, List<Mixin>> targets = new HashMap<>();
        try (InputStream toml = loader.getResourceAsStream("META-INF/mods.toml")) {
            if (toml == null) return targets;
            List<Config> entries = new TomlParser().parse(new InputStreamReader(toml, StandardCharsets.UTF_8)).get("mixins");
            for (Config entry : entries == null ? List.<Config>of() : entries) {
                JsonObject config;
                try (InputStream json = loader.getResourceAsStream(entry.<String>get("config"))) {
                    config = JsonParser.parseReader(new InputStreamReader(json, StandardCharsets.UTF_8)).getAsJsonObject();
                }
                // Only package and the mixin lists are read from the config; keys such as refmap
                // and plugin are ignored, so names are never translated through a refmap as the
                // Mixin library does.
                String pkg = config.get("package").getAsString();
                // Mixins listed under client are applied on every run and the server list is never
                // read, whereas the Mixin library applies client mixins only on the client and
                // server mixins only on a dedicated server.
                for (String side : List.of("mixins", "client")) {
                    if (!config.has(side)) continue;
                    for (JsonElement element : config.getAsJsonArray(side)) {
                        ClassNode node = node(loader, (pkg + "." + element.getAsString()).replace('.', '/'));
                        Map<String, Object> mixin = values(annotation(node.visibleAnnotations, node.invisibleAnnotations, MIXIN));
                        List<String> names = new ArrayList<>();
                        for (Object type : list(mixin.get("value"))) names.add(((Type) type).getInternalName());
                        for (Object name : list(mixin.get("targets"))) names.add(((String) name).replace('.', '/'));
                        boolean pseudo = annotation(node.visibleAnnotations, node.invisibleAnnotations, PSEUDO) != null;
                        for (String name : names) {
                            if (loader.getResource(name + ".class") != null) {
                                targets.computeIfAbsent(name, k -> new ArrayList<>())
                                        .add(new Mixin(node, (int) mixin.getOrDefault("priority", 1000)));
                            } else if (!pseudo) {
                                problem(node.name + ": target " + name + " is absent");
                            }
                        }
                    }
                }
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        targets.values().forEach(mixins -> mixins.sort(Comparator.comparingInt(Mixin::priority)));
        return targets;
    }

    static byte[] apply(ClassLoader loader, byte[] bytes, List<Mixin> mixins) {
        ClassNode target = new ClassNode();
        new ClassReader(bytes).accept(target, ClassReader.SKIP_FRAMES);
        List<Runnable> wraps = new ArrayList<>(); // @WrapMethod goes last, around the body the other injectors changed
        for (Mixin mixin : mixins) {
            if ((mixin.node().access & ACC_INTERFACE) != 0) accessors(target, mixin.node());
            else merge(target, mixin.node(), wraps);
        }
        wraps.forEach(Runnable::run);
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
            @Override
            protected String getCommonSuperClass(String a, String b) {
                List<String> chain = new ArrayList<>();
                for (String name = a; name != null; name = superName(loader, name)) chain.add(name);
                for (String name = b; name != null; name = superName(loader, name)) if (chain.contains(name)) return name;
                return "java/lang/Object";
            }
        };
        target.accept(writer);
        return writer.toByteArray();
    }

    /** Unique fields and methods are added, shadows resolve to the target's members, injector handlers are copied and called. */
    private static void merge(ClassNode target, ClassNode mixin, List<Runnable> wraps) {
        String suffix = "$" + mixin.name.substring(mixin.name.lastIndexOf('/') + 1);
        Map<String, String> names = new HashMap<>();
        names.put(mixin.name, target.name);
        for (MethodNode method : mixin.methods) {
            if (injector(method) != null || (method.access & (ACC_SYNTHETIC | ACC_BRIDGE)) == ACC_SYNTHETIC) {
                names.put(mixin.name + "." + method.name + method.desc, method.name + suffix);
            }
        }
        SimpleRemapper remapper = new SimpleRemapper(names);
        for (String itf : mixin.interfaces) if (!target.interfaces.contains(itf)) target.interfaces.add(itf);
        for (FieldNode field : mixin.fields) {
            if (annotation(field.visibleAnnotations, field.invisibleAnnotations, SHADOW) != null || field(target, field.name) != null) continue;
            target.fields.add(new FieldNode(field.access, field.name, remapper.mapDesc(field.desc),
                    remapper.mapSignature(field.signature, true), field.value));
        }
        for (MethodNode method : mixin.methods) {
            if (method.name.startsWith("<") || (method.access & ACC_ABSTRACT) != 0
                    || annotation(method.visibleAnnotations, method.invisibleAnnotations, SHADOW) != null) continue;
            MethodNode copy = new MethodNode(method.access, remapper.mapMethodName(mixin.name, method.name, method.desc),
                    remapper.mapMethodDesc(method.desc), remapper.mapSignature(method.signature, false),
                    method.exceptions.toArray(new String[0]));
            method.accept(new MethodRemapper(copy, remapper));
            copy.visibleAnnotations = copy.invisibleAnnotations = null;
            copy.visibleParameterAnnotations = copy.invisibleParameterAnnotations = null;
            copy.visibleAnnotableParameterCount = copy.invisibleAnnotableParameterCount = 0;
            target.methods.removeIf(m -> m.name.equals(copy.name) && m.desc.equals(copy.desc));
            target.methods.add(copy);
            AnnotationNode injector = injector(method);
            if (injector == null) continue;
            copy.access = copy.access & ~(ACC_PUBLIC | ACC_PROTECTED) | ACC_PRIVATE;
            Map<String, Object> values = values(injector);
            String where = mixin.name + "." + method.name + " -> " + target.name + "." + values.get("method");
            List<MethodNode> methods = targets(target, list(values.get("method")), copy, injector.desc);
            if (methods.isEmpty()) {
                if ((int) values.getOrDefault("require", 1) > 0) problem(where + ": no such method");
                continue;
            }
            if (injector.desc.equals(WRAP_METHOD)) {
                for (MethodNode wrapped : methods) wraps.add(() -> wrapMethod(target, wrapped, copy));
                continue;
            }
            // Only the first @At is used, while @Inject accepts several and the Mixin library
            // injects at the points of each.
            AnnotationNode at = (AnnotationNode) list(values.get("at")).get(0);
            int applied = 0;
            for (MethodNode into : methods) {
                applied += injector.desc.equals(INJECT) ? inject(target, into, copy, at, Boolean.TRUE.equals(values.get("cancellable")))
                        : wrapOperation(target, into, copy, method, at);
            }
            if (applied == 0 && (int) values.getOrDefault("require", 1) > 0) problem(where + ": no " + values(at) + " point");
        }
    }

    /** The target's methods a selector names ("name" or "name(desc)"), bridges left out, matched to the handler's arguments. */
    private static List<MethodNode> targets(ClassNode target, List<Object> selectors, MethodNode handler, String kind) {
        List<MethodNode> found = new ArrayList<>();
        Type[] given = Type.getArgumentTypes(handler.desc);
        for (Object selector : selectors) {
            String text = (String) selector;
            int paren = text.indexOf('(');
            String name = paren < 0 ? text : text.substring(0, paren);
            for (MethodNode method : target.methods) {
                if (!method.name.equals(name) || (method.access & (ACC_SYNTHETIC | ACC_BRIDGE)) != 0 || method == handler) continue;
                Type[] args = Type.getArgumentTypes(method.desc);
                boolean fits = paren >= 0 ? method.desc.equals(text.substring(paren)) : switch (kind) {
                    case INJECT -> given.length == 1 || given.length > args.length
                            && List.of(given).subList(0, args.length).equals(List.of(args));
                    case WRAP_METHOD -> given.length == args.length + 1 && List.of(given).subList(0, args.length).equals(List.of(args));
                    default -> true;
                };
                if (fits) found.add(method);
            }
        }
        return found;
    }

    /** Instructions an @At names: HEAD, RETURN, TAIL, or INVOKE of a target (with ordinal). */
    private static List<AbstractInsnNode> points(MethodNode method, AnnotationNode at) {
        Map<String, Object> values = values(at);
        List<AbstractInsnNode> points = new ArrayList<>();
        String target = (String) values.get("target");
        // An injector's slice is never read, so points are looked for in the whole method rather
        // than in the range the Mixin library would bound them to.
        int ordinal = (int) values.getOrDefault("ordinal", -1), seen = 0;
        String kind = (String) values.get("value");
        // Only HEAD, RETURN, TAIL and INVOKE are handled; any other @At, such as FIELD or NEW in
        // the Mixin library, is reported and yields no points.
        if (!List.of("HEAD", "RETURN", "TAIL", "INVOKE").contains(kind)) problem("unsupported @At(\"" + kind + "\")");
        for (AbstractInsnNode insn : method.instructions) {
            switch (kind) {
                case "HEAD" -> {
                    if (points.isEmpty()) points.add(insn);
                }
                case "RETURN", "TAIL" -> {
                    if (insn.getOpcode() >= IRETURN && insn.getOpcode() <= RETURN) points.add(insn);
                }
                case "INVOKE" -> {
                    // An INVOKE target must be the full Lowner;name(desc) string, while the Mixin
                    // library also matches shorter selectors such as one without the owner.
                    if (insn instanceof MethodInsnNode call && target != null
                            && target.equals("L" + call.owner + ";" + call.name + call.desc) && (ordinal < 0 || seen++ == ordinal)) {
                        points.add(insn);
                    }
                }
                default -> { }
            }
        }
        if (kind.equals("TAIL") && points.size() > 1) points.subList(0, points.size() - 1).clear();
        return points;
    }

    /** @Inject: a CallbackInfo(Returnable) is built, the handler called, and a cancelled callback returns. */
    private static int inject(ClassNode owner, MethodNode method, MethodNode handler, AnnotationNode at, boolean cancellable) {
        Type returns = Type.getReturnType(method.desc);
        String info = returns == Type.VOID_TYPE ? CI : CIR;
        // Only a shift of AFTER moves the injection; BEFORE and BY, which the Mixin library
        // honours, inject before the point as with no shift.
        boolean after = values(at).get("shift") instanceof String[] shift && shift[1].equals("AFTER");
        List<AbstractInsnNode> points = points(method, at);
        for (AbstractInsnNode point : points) {
            InsnList code = new InsnList();
            boolean returning = point.getOpcode() >= IRETURN && point.getOpcode() <= ARETURN;
            int value = method.maxLocals;
            if (returning) {
                method.maxLocals += returns.getSize();
                code.add(new VarInsnNode(returns.getOpcode(ISTORE), value));
            }
            int callback = method.maxLocals++;
            code.add(new TypeInsnNode(NEW, info));
            code.add(new InsnNode(DUP));
            code.add(new LdcInsnNode(method.name));
            code.add(new InsnNode(cancellable ? ICONST_1 : ICONST_0));
            if (returning) {
                code.add(new VarInsnNode(returns.getOpcode(ILOAD), value));
                String boxed = returns.getSort() >= Type.ARRAY ? "Ljava/lang/Object;" : returns.getDescriptor();
                code.add(new MethodInsnNode(INVOKESPECIAL, CIR, "<init>", "(Ljava/lang/String;Z" + boxed + ")V"));
            } else {
                code.add(new MethodInsnNode(INVOKESPECIAL, info, "<init>", "(Ljava/lang/String;Z)V"));
            }
            code.add(new VarInsnNode(ASTORE, callback));
            if ((handler.access & ACC_STATIC) == 0) code.add(new VarInsnNode(ALOAD, 0));
            // Captured locals are never supplied, whereas the Mixin library can pass the target's
            // local variables after the callback when locals capture is set.
            if (Type.getArgumentTypes(handler.desc).length > 1) loadArgs(code, method);
            code.add(new VarInsnNode(ALOAD, callback));
            code.add(call(owner, handler));
            if (cancellable) {
                LabelNode go = new LabelNode();
                code.add(new VarInsnNode(ALOAD, callback));
                code.add(new MethodInsnNode(INVOKEVIRTUAL, info, "isCancelled", "()Z"));
                code.add(new JumpInsnNode(IFEQ, go));
                if (returns.getSort() >= Type.ARRAY) {
                    code.add(new VarInsnNode(ALOAD, callback));
                    code.add(new MethodInsnNode(INVOKEVIRTUAL, CIR, "getReturnValue", "()Ljava/lang/Object;"));
                    code.add(new TypeInsnNode(CHECKCAST, returns.getInternalName()));
                } else if (returns != Type.VOID_TYPE) {
                    code.add(new VarInsnNode(ALOAD, callback));
                    code.add(new MethodInsnNode(INVOKEVIRTUAL, CIR, "getReturnValue" + returns.getDescriptor(), "()" + returns.getDescriptor()));
                }
                code.add(new InsnNode(returns.getOpcode(IRETURN)));
                code.add(go);
            }
            if (returning) code.add(new VarInsnNode(returns.getOpcode(ILOAD), value));
            if (after) method.instructions.insert(point, code);
            else method.instructions.insertBefore(point, code);
        }
        return points.size();
    }

    /** @WrapOperation: the INVOKE becomes a call of the handler with its operands, an Operation doing the call, and @Local args. */
    private static int wrapOperation(ClassNode owner, MethodNode method, MethodNode handler, MethodNode declared, AnnotationNode at) {
        List<AbstractInsnNode> points = points(method, at);
        Type[] wanted = Type.getArgumentTypes(handler.desc);
        for (AbstractInsnNode point : points) {
            MethodInsnNode call = (MethodInsnNode) point;
            List<Type> operands = new ArrayList<>();
            if (call.getOpcode() != INVOKESTATIC) operands.add(Type.getObjectType(call.owner));
            operands.addAll(List.of(Type.getArgumentTypes(call.desc)));
            int[] slots = new int[operands.size()];
            for (int i = 0; i < slots.length; i++) {
                slots[i] = method.maxLocals;
                method.maxLocals += operands.get(i).getSize();
            }
            InsnList code = new InsnList();
            for (int i = slots.length - 1; i >= 0; i--) code.add(new VarInsnNode(operands.get(i).getOpcode(ISTORE), slots[i]));
            if ((handler.access & ACC_STATIC) == 0) code.add(new VarInsnNode(ALOAD, 0));
            for (int i = 0; i < slots.length; i++) code.add(new VarInsnNode(operands.get(i).getOpcode(ILOAD), slots[i]));
            int tag = switch (call.getOpcode()) {
                case INVOKESTATIC -> H_INVOKESTATIC;
                case INVOKEINTERFACE -> H_INVOKEINTERFACE;
                case INVOKESPECIAL -> H_INVOKESPECIAL;
                default -> H_INVOKEVIRTUAL;
            };
            operation(code, new Handle(tag, call.owner, call.name, call.desc, call.itf), false);
            for (int i = slots.length + 1; i < wanted.length; i++) local(code, method, wanted[i], parameterAnnotation(declared, i, LOCAL));
            code.add(call(owner, handler));
            Type result = Type.getReturnType(call.desc);
            if (result.getSort() >= Type.ARRAY && !result.equals(Type.getReturnType(handler.desc))) {
                code.add(new TypeInsnNode(CHECKCAST, result.getInternalName()));
            }
            method.instructions.insertBefore(call, code);
            method.instructions.remove(call);
        }
        return points.size();
    }

    /** @Local(argsOnly = true): the target method's argument of that type (by ordinal, else the first). */
    private static void local(InsnList code, MethodNode method, Type type, AnnotationNode local) {
        // Every @Local is read from the target's arguments whatever its argsOnly, index or name,
        // whereas MixinExtras captures any local variable in scope at the point unless argsOnly is
        // set.
        int ordinal = local == null ? 0 : Math.max(0, (int) values(local).getOrDefault("ordinal", 0));
        int slot = (method.access & ACC_STATIC) != 0 ? 0 : 1;
        for (Type arg : Type.getArgumentTypes(method.desc)) {
            if (arg.equals(type) && ordinal-- == 0) {
                code.add(new VarInsnNode(arg.getOpcode(ILOAD), slot));
                return;
            }
            slot += arg.getSize();
        }
        throw new IllegalStateException("no argument of type " + type + " in " + method.name + method.desc);
    }

    /** @WrapMethod: the original body moves to a private method; the method calls the handler with an Operation running it. */
    private static void wrapMethod(ClassNode owner, MethodNode method, MethodNode handler) {
        MethodNode outer = new MethodNode(method.access, method.name, method.desc, method.signature,
                method.exceptions.toArray(new String[0]));
        outer.visibleAnnotations = method.visibleAnnotations;
        boolean isStatic = (method.access & ACC_STATIC) != 0;
        method.name = method.name + "$original" + handler.name.substring(handler.name.lastIndexOf('$'));
        method.access = method.access & ~(ACC_PUBLIC | ACC_PROTECTED) | ACC_PRIVATE;
        if ((handler.access & ACC_STATIC) == 0) outer.instructions.add(new VarInsnNode(ALOAD, 0));
        loadArgs(outer.instructions, outer);
        operation(outer.instructions, new Handle(isStatic ? H_INVOKESTATIC : H_INVOKESPECIAL, owner.name, method.name, method.desc, false), !isStatic);
        outer.instructions.add(call(owner, handler));
        outer.instructions.add(new InsnNode(Type.getReturnType(method.desc).getOpcode(IRETURN)));
        owner.methods.add(outer);
    }

    /** @Accessor / @Invoker interface: the target implements it with bridges to the named field or method. */
    private static void accessors(ClassNode target, ClassNode mixin) {
        if (!target.interfaces.contains(mixin.name)) target.interfaces.add(mixin.name);
        for (MethodNode method : mixin.methods) {
            AnnotationNode accessor = annotation(method.visibleAnnotations, method.invisibleAnnotations, ACCESSOR);
            AnnotationNode invoker = annotation(method.visibleAnnotations, method.invisibleAnnotations, INVOKER);
            if (accessor == null && invoker == null) continue;
            // The value is used as the member name as written; the Mixin library, given an empty
            // value, derives the name from the method's own, such as getX or invokeX, whereas here
            // an empty value finds no member.
            String name = (String) values(accessor != null ? accessor : invoker).get("value");
            Type[] args = Type.getArgumentTypes(method.desc);
            // The bridge is always an instance method, while the Mixin library also accepts static
            // accessor and invoker methods in such an interface.
            MethodNode bridge = new MethodNode(ACC_PUBLIC, method.name, method.desc, method.signature, null);
            InsnList code = bridge.instructions;
            if (accessor != null) {
                FieldNode field = field(target, name);
                if (field == null) {
                    problem(mixin.name + ": no field " + target.name + "." + name);
                    continue;
                }
                boolean isStatic = (field.access & ACC_STATIC) != 0;
                if (!isStatic) code.add(new VarInsnNode(ALOAD, 0));
                if (args.length > 0) code.add(new VarInsnNode(args[0].getOpcode(ILOAD), 1));
                int op = args.length > 0 ? (isStatic ? PUTSTATIC : PUTFIELD) : (isStatic ? GETSTATIC : GETFIELD);
                code.add(new FieldInsnNode(op, target.name, name, field.desc));
            } else {
                MethodNode original = target.methods.stream().filter(m -> m.name.equals(name) && m.desc.equals(method.desc))
                        .findFirst().orElse(null);
                if (original == null) {
                    problem(mixin.name + ": no method " + target.name + "." + name + method.desc);
                    continue;
                }
                boolean isStatic = (original.access & ACC_STATIC) != 0;
                if (!isStatic) code.add(new VarInsnNode(ALOAD, 0));
                loadArgs(code, bridge);
                int op = isStatic ? INVOKESTATIC : (original.access & ACC_PRIVATE) != 0 ? INVOKESPECIAL : INVOKEVIRTUAL;
                code.add(new MethodInsnNode(op, target.name, name, original.desc));
            }
            code.add(new InsnNode(Type.getReturnType(method.desc).getOpcode(IRETURN)));
            target.methods.add(bridge);
        }
    }

    private static void operation(InsnList code, Handle handle, boolean bindThis) {
        code.add(new TypeInsnNode(NEW, OPERATION));
        code.add(new InsnNode(DUP));
        code.add(new LdcInsnNode(handle));
        code.add(bindThis ? new VarInsnNode(ALOAD, 0) : new InsnNode(ACONST_NULL));
        code.add(new MethodInsnNode(INVOKESPECIAL, OPERATION, "<init>", "(Ljava/lang/invoke/MethodHandle;Ljava/lang/Object;)V"));
    }

    private static void loadArgs(InsnList code, MethodNode method) {
        int slot = (method.access & ACC_STATIC) != 0 ? 0 : 1;
        for (Type arg : Type.getArgumentTypes(method.desc)) {
            code.add(new VarInsnNode(arg.getOpcode(ILOAD), slot));
            slot += arg.getSize();
        }
    }

    private static MethodInsnNode call(ClassNode owner, MethodNode handler) {
        boolean isStatic = (handler.access & ACC_STATIC) != 0;
        return new MethodInsnNode(isStatic ? INVOKESTATIC : INVOKESPECIAL, owner.name, handler.name, handler.desc, false);
    }

    private static AnnotationNode injector(MethodNode method) {
        // Only @Inject, @WrapMethod and @WrapOperation count as injectors; methods with other
        // Mixin or MixinExtras injector annotations, such as @Redirect or @ModifyArg, are copied
        // in as plain methods and never called.
        for (String kind : List.of(INJECT, WRAP_METHOD, WRAP_OPERATION)) {
            AnnotationNode found = annotation(method.visibleAnnotations, method.invisibleAnnotations, kind);
            if (found != null) return found;
        }
        return null;
    }

    private static AnnotationNode parameterAnnotation(MethodNode method, int index, String desc) {
        List<AnnotationNode> visible = method.visibleParameterAnnotations == null || index >= method.visibleParameterAnnotations.length
                ? null : method.visibleParameterAnnotations[index];
        List<AnnotationNode> invisible = method.invisibleParameterAnnotations == null || index >= method.invisibleParameterAnnotations.length
                ? null : method.invisibleParameterAnnotations[index];
        return annotation(visible, invisible, desc);
    }

    private static AnnotationNode annotation(List<AnnotationNode> visible, List<AnnotationNode> invisible, String desc) {
        for (List<AnnotationNode> list : new List[] {visible, invisible}) {
            if (list != null) for (AnnotationNode node : list) if (node.desc.equals(desc)) return node;
        }
        return null;
    }

    private static Map<String, Object> values(AnnotationNode node) {
        Map<String, Object> values = new HashMap<>();
        if (node != null && node.values != null) {
            for (int i = 0; i < node.values.size(); i += 2) values.put((String) node.values.get(i), node.values.get(i + 1));
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) {
        return value == null ? List.of() : value instanceof List<?> list ? (List<Object>) list : List.of(value);
    }

    private static FieldNode field(ClassNode owner, String name) {
        return owner.fields.stream().filter(f -> f.name.equals(name)).findFirst().orElse(null);
    }

    private static ClassNode node(ClassLoader loader, String name) throws IOException {
        try (InputStream in = loader.getResourceAsStream(name + ".class")) {
            if (in == null) throw new IOException("mixin class " + name + " not found");
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.SKIP_FRAMES);
            return node;
        }
    }

    private static String superName(ClassLoader loader, String name) {
        try (InputStream in = loader.getResourceAsStream(name + ".class")) {
            return in == null ? null : new ClassReader(in).getSuperName();
        } catch (IOException failure) {
            return null;
        }
    }

    private static void problem(String text) {
        PROBLEMS.add(text);
        System.err.println("[mixin] " + text);
    }
}
