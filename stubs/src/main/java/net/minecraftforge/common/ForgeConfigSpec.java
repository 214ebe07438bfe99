// Stand-in for the host class net.minecraftforge.common.ForgeConfigSpec.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;
import org.apache.commons.lang3.tuple.Pair;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** A built config layout: entries with defaults, ranges and comments, loaded from and saved to a TOML file. */
public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private CommentedConfig data;
    private Path file;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = List.copyOf(values);
        this.sectionComments = Map.copyOf(sectionComments);
        for (ConfigValue<?> value : values) value.spec = this;
    }

    /** Reads the file (missing or invalid entries take their defaults), then writes it back complete with comments. */
    public void load(Path path) {
        CommentedConfig read = null;
        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                read = new TomlParser().parse(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        CommentedConfig fresh = TomlFormat.newConfig();
        for (ConfigValue<?> value : values) {
            Object raw = read == null ? null : read.get(value.path);
            Object checked = raw == null ? null : value.accept(raw);
            fresh.set(value.path, checked != null ? checked : value.defaultValue);
        }
        data = fresh;
        file = path;
        save();
    }

    /** Writes the current values to the file this spec was loaded from. */
    public void save() {
        if (data == null || file == null) throw new IllegalStateException("Cannot save config value without assigned Config object present");
        CommentedConfig out = CommentedConfig.of(LinkedHashMap::new, TomlFormat.instance());
        for (ConfigValue<?> value : values) {
            out.set(value.path, data.get(value.path));
            if (value.comment != null) out.setComment(value.path, value.comment);
        }
        for (Map.Entry<List<String>, String> section : sectionComments.entrySet()) {
            if (out.contains(section.getKey())) out.setComment(section.getKey(), section.getValue());
        }
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                new TomlWriter().write(out, writer);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<String> pendingComment = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();

        public Builder() {
        }

        /** Comment lines for the next entry or section; several calls before it add up. */
        public Builder comment(String... lines) {
            Collections.addAll(pendingComment, lines);
            return this;
        }

        public Builder push(String section) {
            currentPath.add(section);
            String comment = takeComment();
            if (comment != null) sectionComments.put(List.copyOf(currentPath), comment);
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) throw new IllegalArgumentException("Attempted to pop more elements than are pushed");
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(new BooleanValue(path(key), defaultValue, takeComment()));
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            return add(new IntValue(path(key), defaultValue, min, max, takeComment("Range: " + min + " ~ " + max)));
        }

        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(key), defaultValue, min, max, takeComment("Range: " + min + " ~ " + max)));
        }

        public <T> Pair<T, ForgeConfigSpec> configure(Function<Builder, T> consumer) {
            T holder = consumer.apply(this);
            return Pair.of(holder, build());
        }

        public ForgeConfigSpec build() {
            if (!currentPath.isEmpty()) throw new IllegalStateException("Config sections left open: " + currentPath);
            return new ForgeConfigSpec(values, sectionComments);
        }

        private List<String> path(String key) {
            List<String> path = new ArrayList<>(currentPath);
            path.add(key);
            for (ConfigValue<?> value : values) {
                if (value.path.equals(path)) throw new IllegalArgumentException("Config key defined twice: " + String.join(".", path));
            }
            return List.copyOf(path);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        private String takeComment(String... extra) {
            List<String> lines = new ArrayList<>(pendingComment);
            pendingComment.clear();
            Collections.addAll(lines, extra);
            return lines.isEmpty() ? null : String.join("\n", lines);
        }
    }

    public static class ConfigValue<T> {
        final List<String> path;
        final T defaultValue;
        final String comment;
        ForgeConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, String comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
        }

        /** The loaded value; throws IllegalStateException while the spec is not loaded. */
        public T get() {
            if (spec == null || spec.data == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            }
            // Forge's get returns the stored value unchecked, but this stub re-checks it through
            // accept, so a value passed to set that is out of range or of the wrong type reads
            // back as the default.
            T value = accept(spec.data.get(path));
            return value != null ? value : defaultValue;
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T value) {
            if (spec == null || spec.data == null) {
                throw new IllegalStateException("Cannot set config value before config is loaded: " + String.join(".", path));
            }
            spec.data.set(path, value);
        }

        /** The raw file value converted to T, or null when it has the wrong type or is out of range. */
        @SuppressWarnings("unchecked")
        T accept(Object raw) {
            return defaultValue.getClass().isInstance(raw) ? (T) raw : null;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, int min, int max, String comment) {
            super(path, defaultValue, comment);
            if (min > max || defaultValue < min || defaultValue > max) throw new IllegalArgumentException("Bad range for " + path);
            this.min = min;
            this.max = max;
        }

        @Override
        Integer accept(Object raw) {
            if (!(raw instanceof Integer || raw instanceof Long)) return null;
            long value = ((Number) raw).longValue();
            // Here a value outside min to max becomes null, so load writes the default back, while
            // Forge's range check clamps it to the nearer bound: with min 0, max 10 and a file
            // value of 15, this stub gives the default and Forge gives 10.
            return value < min || value > max ? null : (int) value;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, double defaultValue, double min, double max, String comment) {
            super(path, defaultValue, comment);
            if (min > max || defaultValue < min || defaultValue > max) throw new IllegalArgumentException("Bad range for " + path);
            this.min = min;
            this.max = max;
        }

        @Override
        Double accept(Object raw) {
            if (!(raw instanceof Number number)) return null;
            double value = number.doubleValue();
            // An out-of-range number also becomes null and then the default here, where Forge
            // clamps it: with max 1.0 and a file value of 2.5, this stub gives the default and
            // Forge gives 1.0.
            return Double.isNaN(value) || value < min || value > max ? null : value;
        }
    }
}
