// Stand-in for FML's ModConfig: a config spec a mod registered, with the file it is read from.
package net.neoforged.fml.config;

import java.util.Locale;

import net.neoforged.fml.ModContainer;

public class ModConfig {
    private final IConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container) {
        this.spec = spec;
        this.fileName = container.getModId() + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    /** e.g. gearwork-server.toml, in the game directory's config folder. */
    public String getFileName() {
        return fileName;
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER
    }
}
