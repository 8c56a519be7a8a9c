// Stand-in for FML's mod loading: finds the mods on the classpath, constructs them and posts the loading events.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ModLoader {
    private static final List<ResourceKey<? extends Registry<?>>> REGISTRY_ORDER =
            List.of(Registries.BLOCK, Registries.ITEM, Registries.BLOCK_ENTITY_TYPE, Registries.CREATIVE_MODE_TAB);

    private static ModLoader loaded;

    private final Dist dist;
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    private ModLoader(Dist dist) {
        this.dist = dist;
    }

    /**
     * Loads every mod once per JVM (later calls return the same loader, whatever they pass): for each
     * META-INF/neoforge.mods.toml in a classpath directory, a container and mod bus per mod; the @Mod classes of that
     * directory for this dist are constructed and its @EventBusSubscriber classes put on the mod bus; then the
     * register events (blocks, items, block entity types, creative tabs), the configs from gameDirectory, common
     * setup, on the client the renderer and client setup events, and last the contents event of every creative tab.
     */
    public static synchronized ModLoader load(Dist dist, Path gameDirectory) {
        if (loaded == null) {
            ModLoader loader = new ModLoader(dist);
            loader.construct();
            for (ResourceKey<? extends Registry<?>> key : REGISTRY_ORDER) {
                loader.post(new RegisterEvent(key, BuiltInRegistries.REGISTRY.get(key.location())));
            }
            loaded = loader;
            loadConfigs(gameDirectory);
            loader.post(new FMLCommonSetupEvent());
            if (dist == Dist.CLIENT) {
                loader.post(new EntityRenderersEvent.RegisterRenderers());
                loader.post(new FMLClientSetupEvent());
            }
            for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
                ResourceKey<CreativeModeTab> key = ResourceKey.create(Registries.CREATIVE_MODE_TAB, BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab));
                loader.post(new BuildCreativeModeTabContentsEvent(tab, key));
            }
        }
        return loaded;
    }

    /** Gives each registered config the values of gameDirectory/config/<modid>-<type>.toml, or its defaults when that file is absent. */
    public static synchronized void loadConfigs(Path gameDirectory) {
        if (loaded == null) {
            throw new IllegalStateException("No mods loaded");
        }
        for (ModContainer container : loaded.containers.values()) {
            for (ModConfig config : container.getConfigs()) {
                Path file = gameDirectory.resolve("config").resolve(config.getFileName());
                // A missing file is not created and no config event is posted here; NeoForge
                // writes the defaults to a new file and posts a loading event on the mod's bus.
                config.getSpec().acceptConfig(Files.isRegularFile(file) ? readToml(file) : null);
            }
        }
    }

    public IEventBus getModBus(String modId) {
        return getModContainer(modId).getEventBus();
    }

    public ModContainer getModContainer(String modId) {
        ModContainer container = containers.get(modId);
        if (container == null) {
            throw new IllegalArgumentException("No mod " + modId);
        }
        return container;
    }

    private void post(Event event) {
        containers.values().forEach(container -> container.getEventBus().post(event));
    }

    private void construct() {
        try {
            Enumeration<URL> files = ModLoader.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
            while (files.hasMoreElements()) {
                URL file = files.nextElement();
                // Only mods in classpath directories are found here; a neoforge.mods.toml inside a
                // jar is skipped, while FML also loads mods packaged as jars.
                if (file.getProtocol().equals("file")) {
                    Path toml = Path.of(file.toURI());
                    for (Config mod : readToml(toml).<List<Config>>get("mods")) {
                        String modId = mod.get("modId");
                        containers.put(modId, new ModContainer(modId, BusBuilder.builder().build()));
                    }
                    constructMods(toml.getParent().getParent());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Classes for all dists come before dist-only ones, each group by name. */
    private void constructMods(Path root) throws IOException {
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                classes.add(loadClass(name.substring(0, name.length() - ".class".length())));
            }
        }
        classes.sort(Comparator.<Class<?>>comparingInt(type -> type.isAnnotationPresent(Mod.class) ? type.getAnnotation(Mod.class).dist().length : 0)
                .reversed().thenComparing(Class::getName));
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && List.of(mod.dist()).contains(dist)) {
                construct(type, getModContainer(mod.value()));
            }
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && List.of(subscriber.value()).contains(dist)) {
                getModBus(subscriber.modid()).register(type);
            }
        }
    }

    private void construct(Class<?> type, ModContainer container) {
        Constructor<?> constructor = type.getConstructors()[0];
        Object[] arguments = new Object[constructor.getParameterCount()];
        for (int i = 0; i < arguments.length; i++) {
            Class<?> parameter = constructor.getParameterTypes()[i];
            if (parameter == IEventBus.class) {
                arguments[i] = container.getEventBus();
            } else if (parameter == ModContainer.class) {
                arguments[i] = container;
            } else if (parameter == Dist.class) {
                arguments[i] = dist;
            } else {
                throw new IllegalStateException("Cannot pass a " + parameter.getName() + " to " + type.getName());
            }
        }
        try {
            constructor.newInstance(arguments);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Failed to construct mod " + type.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> loadClass(String name) {
        try {
            return Class.forName(name, false, ModLoader.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Config readToml(Path file) {
        try (Reader reader = Files.newBufferedReader(file)) {
            return new TomlParser().parse(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
