/*
 * Builds the mod's single creative tab through a Forge DeferredRegister and fills it with every
 * block and plain item that REGISTRATE holds. The display lambda queries REGISTRATE.getAll each
 * time it runs, so it also sees entries added to REGISTRATE after this class loaded. The tab is
 * only registered once register() is given the mod event bus.
 */
package com.brabefen.gearwork;

import com.tterrag.registrate.util.entry.RegistryEntry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

import static com.brabefen.gearwork.GearworkMod.MOD_ID;

public class GearworkCreativeTabs {
    /**
     * Entries placed here stay pending until REGISTER is attached to the event bus in register().
     */
    private static final DeferredRegister<CreativeModeTab> REGISTER =
            DeferredRegister.create(Registries.f_279569_, MOD_ID);

    @SuppressWarnings("unused")
    public static final RegistryObject<CreativeModeTab> BASE_CREATIVE_TAB =
            REGISTER.register("base", () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup." + MOD_ID))
                    .m_257737_(GearworkItems.GEAR::asStack)
                    .m_257501_((displayParams, output) -> {
                        // every registered block's item first, then the standalone items
                        for (RegistryEntry<Block> entry : GearworkMod.REGISTRATE.getAll(Registries.f_256747_)) {
                            output.m_246326_(entry.get().m_5456_());
                        }
                        // Items registered as block items also appear here; they were added above, and
                        // the tab takes each item once.
                        for (RegistryEntry<Item> entry : GearworkMod.REGISTRATE.getAll(Registries.f_256913_)) {
                            // For example, GEAR is a plain Item and passes this check, while the
                            // landing gear's item is a BlockItem and is skipped.
                            if (!(entry.get() instanceof BlockItem)) {
                                output.m_246326_(entry.get());
                            }
                        }
                    })
                    .m_257652_());

    public static void register(IEventBus modEventBus) {
        REGISTER.register(modEventBus);
    }
}
