// Stand-in for FML's mod container: a mod id, and the TOML config files its mod registers.
package net.neoforged.fml;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.toml.TomlFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModContainer.class);
    public static Path configDir = Path.of("config");
    private final String modId;
    private final Map<String, ModConfigSpec> configs = new LinkedHashMap<>();

    public ModContainer(String modId) { this.modId = modId; }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        configs.put(fileName, spec);
        load(spec, fileName);
    }

    // The host calls this on each server start, so an edited file takes effect after a restart.
    public void reloadConfigs() { configs.forEach((fileName, spec) -> load(spec, fileName)); }

    private void load(ModConfigSpec spec, String fileName) {
        Path file = configDir.resolve(fileName);
        if (Files.exists(file)) {
            CommentedConfig config;
            try (Reader reader = Files.newBufferedReader(file)) {
                config = TomlFormat.instance().createParser().parse(reader);
            } catch (IOException | ParsingException ex) {
                LOGGER.warn("Config {} of {} is unreadable, using defaults: {}", file, modId, ex.getMessage());
                config = TomlFormat.newConfig();
            }
            for (ModConfigSpec.ConfigValue<?> value : spec.getValues()) {
                Object raw = config.get(value.getPath());
                // A missing or invalid entry falls back to its default but the file stays as it
                // is; NeoForge instead corrects such a file and writes it back.
                if (!value.load(raw) && raw != null) {
                    LOGGER.warn("Config {} of {}: {} = {} is invalid, using {}", file, modId, String.join(".", value.getPath()), raw, value.get());
                }
            }
            return;
        }
        CommentedConfig config = TomlFormat.newConfig(LinkedHashMap::new);
        for (ModConfigSpec.ConfigValue<?> value : spec.getValues()) {
            value.load(null);
            config.set(value.getPath(), value.getDefault());
            if (value.getComment() != null) config.setComment(value.getPath(), " " + value.getComment().replace("\n", "\n "));
        }
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                TomlFormat.instance().createWriter().write(config, writer);
            }
        } catch (IOException ex) {
            LOGGER.warn("Could not write config {} of {}: {}", file, modId, ex.getMessage());
        }
    }
}
