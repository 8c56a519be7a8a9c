/*
 * Registers four blocks through REGISTRATE. Each starts from an existing vanilla block's
 * properties, is tagged for pickaxe mining, and gets a block item with a custom item model. The
 * two horizontal blocks take their block state from Create's horizontal provider, while the two
 * arresting blocks point at model files that already exist in resources. Entries are queued when
 * this class's static fields initialize, which the empty register() triggers from GearworkMod.
 */
package com.brabefen.gearwork;

import com.simibubi.create.foundation.data.BlockStateGen;
import com.simibubi.create.foundation.data.ModelGen;
import com.simibubi.create.foundation.data.TagGen;
import com.tterrag.registrate.util.entry.BlockEntry;
import com.brabefen.gearwork.content.arresting.ArrestingCableBlock;
import com.brabefen.gearwork.content.arresting.ArrestingHookBlock;
import com.brabefen.gearwork.content.landinggear.LandingGearBlock;
import com.brabefen.gearwork.content.wheel.SmallSimpleWheelBlock;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;

import static com.brabefen.gearwork.GearworkMod.REGISTRATE;

public class GearworkBlocks {

    /**
     * initialProperties takes a supplier, so the vanilla block is only read when the builder calls
     * it, not while this field initializes.
     */
    public static final BlockEntry<LandingGearBlock> LANDING_GEAR =
            REGISTRATE.block("landing_gear", LandingGearBlock::new)
                    .initialProperties(() -> Blocks.f_50075_)
                    .properties(p -> p.m_284180_(MapColor.f_283906_)
                            .m_60913_(3.0f, 8.0f)
                            .m_60918_(SoundType.f_56743_)
                            .m_60955_())
                    .transform(TagGen.pickaxeOnly())
                    .blockstate(BlockStateGen.horizontalBlockProvider(true))
                    .item()
                    .transform(ModelGen.customItemModel())
                    .register();


    /**
     * Unlike the other three blocks, this one adds an m_60910_ call and uses the single-argument
     * m_60978_ in place of m_60913_.
     */
    public static final BlockEntry<SmallSimpleWheelBlock> SMALL_SIMPLE_WHEEL =
            REGISTRATE.block("small_simple_wheel", SmallSimpleWheelBlock::new)
                    .initialProperties(() -> Blocks.f_50156_)
                    .properties(p -> p.m_284180_(MapColor.f_283819_)
                            .m_60978_(7.0f)
                            .m_60918_(SoundType.f_56743_)
                            .m_60955_()
                            .m_60910_())
                    .transform(TagGen.pickaxeOnly())
                    .blockstate(BlockStateGen.horizontalBlockProvider(true))
                    .item()
                    .transform(ModelGen.customItemModel())
                    .register();


    public static final BlockEntry<ArrestingCableBlock> ARRESTING_CABLE =
            REGISTRATE.block("arresting_cable", ArrestingCableBlock::new)
                    .initialProperties(() -> Blocks.f_50184_)
                    .properties(p -> p.m_284180_(MapColor.f_283906_)
                            .m_60913_(3.0f, 8.0f)
                            .m_60918_(SoundType.f_56728_)
                            .m_60955_())
                    .transform(TagGen.pickaxeOnly())
                    .blockstate((c, p) -> p.simpleBlock(c.get(), p.models().getExistingFile(p.modLoc("block/arresting_wire_post"))))
                    .item()
                    .transform(ModelGen.customItemModel())
                    .register();

    public static final BlockEntry<ArrestingHookBlock> ARRESTING_HOOK =
            REGISTRATE.block("arresting_hook", ArrestingHookBlock::new)
                    .initialProperties(() -> Blocks.f_50184_)
                    .properties(p -> p.m_284180_(MapColor.f_283906_)
                            .m_60913_(3.0f, 8.0f)
                            .m_60918_(SoundType.f_56728_)
                            .m_60955_())
                    .transform(TagGen.pickaxeOnly())
                    .blockstate((c, p) -> p.simpleBlock(c.get(), p.models().getExistingFile(p.modLoc("block/arresting_hook"))))
                    .item()
                    .transform(ModelGen.customItemModel())
                    .register();
    
    /**
     * Calling this static method loads the class, which runs the field initializers above in
     * source order and so queues all four blocks.
     */
    public static void register() {
        
    }
}
