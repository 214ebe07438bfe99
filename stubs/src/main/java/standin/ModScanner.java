// Stand-in for the host's mod discovery: reads META-INF/mods.toml and finds the @Mod and @EventBusSubscriber classes as Forge's loader does.
package standin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class ModScanner {
    public record Subscriber(String className, String modId, boolean modBus, boolean client, boolean server) {}

    public final List<String> modIds = new ArrayList<>();
    public final List<String> mixinConfigs = new ArrayList<>();
    public final List<String> modClasses = new ArrayList<>();
    public final List<Subscriber> subscribers = new ArrayList<>();
    private final List<Path> files = new ArrayList<>();
    public Path root;

    public static ModScanner scan(ClassLoader loader) throws IOException {
        // Only the first META-INF/mods.toml the class loader finds is read, and only the directory
        // or jar that holds it is walked, whereas Forge's loader locates and scans every mod file.
        URL toml = loader.getResource("META-INF/mods.toml");
        if (toml == null) throw new IllegalStateException("No META-INF/mods.toml on the class path");
        ModScanner scanner = new ModScanner();
        try (InputStream in = toml.openStream()) {
            Config config = new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
            List<Config> mods = config.get("mods");
            for (Config mod : mods) scanner.modIds.add(mod.get("modId"));
            List<Config> mixins = config.get("mixins");
            if (mixins != null) for (Config mixin : mixins) scanner.mixinConfigs.add(mixin.get("config"));
        }
        String url = toml.toString();
        String root = url.substring(0, url.length() - "META-INF/mods.toml".length());
        if (root.startsWith("jar:")) {
            var fs = FileSystems.newFileSystem(URI.create(root.substring(0, root.length() - 2)), Map.of());
            scanner.walk(fs.getPath("/"));
        } else {
            scanner.walk(Path.of(URI.create(root)));
        }
        scanner.modClasses.sort(null);
        scanner.subscribers.sort((a, b) -> a.className().compareTo(b.className()));
        return scanner;
    }

    /** The mod's files other than classes: its assets and data. */
    public List<Path> dataFiles() {
        return files;
    }

    private void walk(Path root) throws IOException {
        this.root = root;
        try (Stream<Path> all = Files.walk(root)) {
            for (Path file : (Iterable<Path>) all.filter(Files::isRegularFile)::iterator) {
                if (!file.toString().endsWith(".class")) {
                    files.add(file);
                    continue;
                }
                try (InputStream in = Files.newInputStream(file)) {
                    read(new ClassReader(in));
                }
            }
        }
    }

    private void read(ClassReader reader) {
        String name = reader.getClassName().replace('/', '.');
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (descriptor.equals("Lnet/minecraftforge/fml/common/Mod;")) {
                    modClasses.add(name);
                    return null;
                }
                if (!descriptor.equals("Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;")) return null;
                String[] modId = {""};
                boolean[] modBus = {false};
                List<String> sides = new ArrayList<>();
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String key, Object value) {
                        if (key.equals("modid")) modId[0] = (String) value;
                    }

                    @Override
                    public void visitEnum(String key, String descriptor, String value) {
                        if (key.equals("bus")) modBus[0] = value.equals("MOD");
                    }

                    @Override
                    public AnnotationVisitor visitArray(String key) {
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visitEnum(String k, String descriptor, String value) {
                                sides.add(value);
                            }
                        };
                    }

                    @Override
                    public void visitEnd() {
                        boolean both = sides.isEmpty();
                        subscribers.add(new Subscriber(name, modId[0], modBus[0],
                                both || sides.contains("CLIENT"), both || sides.contains("DEDICATED_SERVER")));
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }
}
