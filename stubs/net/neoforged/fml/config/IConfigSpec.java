// Stand-in for FML's IConfigSpec: a config layout that takes the values read from its file.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

public interface IConfigSpec {
    /** Takes the values read from the file; null resets every value to its default. */
    void acceptConfig(UnmodifiableConfig config);
}
