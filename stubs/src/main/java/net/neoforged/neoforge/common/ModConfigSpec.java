// Stand-in for NeoForge's config spec: typed values with defaults, ranges and comments, grouped in sections.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;

public final class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) { this.values = List.copyOf(values); }

    public List<ConfigValue<?>> getValues() { return values; }

    public static final class Builder {
        private final List<String> section = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder push(String name) {
            section.add(name);
            return this;
        }

        public Builder pop() {
            if (section.isEmpty()) throw new IllegalStateException("pop without push");
            section.removeLast();
            return this;
        }

        public Builder comment(String text) {
            comment = text;
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue, take()));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            if (defaultValue < min || defaultValue > max) throw new IllegalArgumentException("Default of " + name + " out of range");
            String text = take();
            return add(new IntValue(path(name), defaultValue, (text == null ? "" : text + "\n") + "Range: " + min + " ~ " + max, min, max));
        }

        public ModConfigSpec build() {
            if (!section.isEmpty()) throw new IllegalStateException("Unclosed section " + section);
            return new ModConfigSpec(values);
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(section);
            path.add(name);
            return List.copyOf(path);
        }

        private String take() {
            String text = comment;
            comment = null;
            return text;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    public abstract static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private volatile T value;

        ConfigValue(List<String> path, T defaultValue, String comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.value = defaultValue;
        }

        /**
         * Gives the default before any load, while NeoForge's get throws until the config is
         * loaded.
         */
        public T get() { return value; }

        public List<String> getPath() { return path; }

        public T getDefault() { return defaultValue; }

        public String getComment() { return comment; }

        public boolean load(Object raw) {
            T checked = check(raw);
            value = checked == null ? defaultValue : checked;
            return checked != null;
        }

        abstract T check(Object raw);
    }

    public static final class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) { super(path, defaultValue, comment); }

        @Override
        Boolean check(Object raw) { return raw instanceof Boolean flag ? flag : null; }
    }

    public static final class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, String comment, int min, int max) {
            super(path, defaultValue, comment);
            this.min = min;
            this.max = max;
        }

        @Override
        Integer check(Object raw) {
            if (!(raw instanceof Integer || raw instanceof Long)) return null;
            long number = ((Number) raw).longValue();
            return number < min || number > max ? null : (int) number;
        }
    }
}
