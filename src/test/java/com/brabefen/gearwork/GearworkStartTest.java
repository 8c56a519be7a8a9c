/*
 * Checks that loading the mod registers its blocks, items, block entity types and creative tab. It
 * also checks the physics attachments, the raycast backend and the renderers. The creative tab
 * test checks that the mod's contents land in its main tab in a fixed order and in no other tab.
 * Both tests share the single mod load held by TestWorld.
 */
package com.brabefen.gearwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.gearwork.compat.sable.SableWorldRaycastBackend;
import com.brabefen.gearwork.content.landinggear.OleoLandingGearMountRenderer;
import com.brabefen.gearwork.content.track.TrackMountRenderer;
import com.brabefen.gearwork.content.wheel.WheelMountRenderer;
import com.brabefen.gearwork.registry.TracksBlockEntities;
import com.brabefen.gearwork.registry.TracksCreativeTabs;
import com.brabefen.gearwork.track.attachment.TrackAttachments;
import com.brabefen.gearwork.wheel.attachment.WheelAttachments;
import com.brabefen.gearwork.wheel.raycast.WorldRaycastRegistry;
import com.brabefen.synaxis.foundation.physics.attachment.BodyAttachmentRegistry;
import com.brabefen.synaxis.foundation.physics.sable.attachment.SableAttachmentBindings;

import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

import org.junit.jupiter.api.Test;

class GearworkStartTest {
    /**
     * Reading TestWorld.MODS initialises TestWorld, which performs the one mod load before any
     * test body runs.
     */
    private static final ModLoader MODS = TestWorld.MODS;

    @Test
    void loadingRegistersEntriesSetsUpPhysicsAndBindsRenderers() {
        // The mod container must offer a config screen factory.
        assertTrue(MODS.getModContainer(Tracks.MOD_ID).getCustomExtension(IConfigScreenFactory.class).isPresent());
        // Counts only entries in the mod's namespace. 16 items is the 3 mount block items plus the
        // 13 tires, wheels and tracks listed in the tab test.
        assertEquals(3, ids(BuiltInRegistries.BLOCK).size());
        assertEquals(16, ids(BuiltInRegistries.ITEM).size());
        // Compared as lists, so registration order matters as well as membership.
        assertEquals(List.of("wheel_mount", "oleo_landing_gear_mount", "track_mount"), ids(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        assertEquals(List.of("main"), ids(BuiltInRegistries.CREATIVE_MODE_TAB));

        // Both attachments must be registered with the body attachment registry and bound as
        // transient in Sable.
        assertTrue(BodyAttachmentRegistry.isRegistered(WheelAttachments.WHEEL_BODY));
        assertTrue(BodyAttachmentRegistry.isRegistered(TrackAttachments.TRACK_BODY));
        assertTrue(SableAttachmentBindings.isTransient(WheelAttachments.WHEEL_BODY));
        assertTrue(SableAttachmentBindings.isTransient(TrackAttachments.TRACK_BODY));
        // The raycast service must be present, and it must be the Sable backend.
        assertInstanceOf(SableWorldRaycastBackend.class, WorldRaycastRegistry.service().orElseThrow());

        // Builds every registered block entity renderer from a fresh context, then checks that
        // each of the three mount types maps to its own renderer class.
        Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers =
                BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context());
        assertInstanceOf(WheelMountRenderer.class, renderers.get(TracksBlockEntities.WHEEL_MOUNT.get()));
        assertInstanceOf(OleoLandingGearMountRenderer.class, renderers.get(TracksBlockEntities.OLEO_LANDING_GEAR_MOUNT.get()));
        assertInstanceOf(TrackMountRenderer.class, renderers.get(TracksBlockEntities.TRACK_MOUNT.get()));
    }

    @Test
    void mainTabListsTheMountsAndItemsInOrderAndOtherTabsGetNothing() {
        // Hover names come out in the tab's display order, which the assertion below fixes entry
        // by entry.
        List<String> names = TracksCreativeTabs.MAIN.get().getDisplayItems().stream()
                .map(stack -> stack.getHoverName().getString())
                .toList();
        assertEquals(List.of("Wheel Mount", "Oleo Landing Gear Mount", "Track Mount", "Small Wheel Tire", "Medium Wheel Tire",
                "Standard Wheel Tire", "Large Wheel Tire", "Landing Gear Wheel Tire", "Oleo Wheel", "Twin Oleo Wheel",
                "Suspension Track", "Medium Suspension Track", "Large Suspension Track", "Physical Track",
                "Medium Physical Track", "Large Physical Track"), names);

        CreativeModeTab other = CreativeModeTab.builder().icon(() -> ItemStack.EMPTY).build();
        // The key shares the mod's namespace but has the path "other". The tab staying empty shows
        // that the tab-filling handler matches the full key, not just the namespace.
        TracksCreativeTabs.addItems(new BuildCreativeModeTabContentsEvent(other,
                ResourceKey.create(Registries.CREATIVE_MODE_TAB, Tracks.id("other"))));
        assertTrue(other.getDisplayItems().isEmpty());
    }

    /**
     * Registry entries are wildcard-typed, so the registry is cast to Registry<Object> to call
     * getKey. The result keeps iteration order and holds only the key paths in the mod's
     * namespace.
     */
    private static List<String> ids(Registry<?> registry) {
        return StreamSupport.stream(registry.spliterator(), false)
                .map(entry -> ((Registry<Object>) registry).getKey(entry))
                .filter(id -> id.getNamespace().equals(Tracks.MOD_ID))
                .map(id -> id.getPath())
                .toList();
    }
}
