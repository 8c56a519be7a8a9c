// Stand-in for Minecraft's Language: English texts by translation key, read from every assets/<namespace>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public final class Language {
    private static Language instance;

    private final Map<String, String> texts;

    private Language(Map<String, String> texts) {
        this.texts = texts;
    }

    /** Read once, on first use, from the classpath directories that hold an assets folder. */
    public static synchronized Language getInstance() {
        // This stub always serves English and never reloads, whereas the game swaps in the
        // player's chosen language when it changes.
        if (instance == null) {
            instance = new Language(load());
        }
        return instance;
    }

    /** The text of the key; an unknown key reads as the key. */
    public String getOrDefault(String key) {
        return texts.getOrDefault(key, key);
    }

    private static Map<String, String> load() {
        Map<String, String> texts = new HashMap<>();
        try {
            Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                // Roots inside jars are skipped, so only directory assets are read; the game loads
                // language files from every resource pack instead.
                if (!root.getProtocol().equals("file")) {
                    continue;
                }
                try (Stream<Path> namespaces = Files.list(Path.of(root.toURI()))) {
                    for (Path file : namespaces.map(namespace -> namespace.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList()) {
                        try (Reader reader = Files.newBufferedReader(file)) {
                            for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                                texts.put(entry.getKey(), entry.getValue().getAsString());
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return texts;
    }
}
