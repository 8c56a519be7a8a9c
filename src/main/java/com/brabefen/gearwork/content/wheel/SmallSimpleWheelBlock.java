/*
 * Wheel block that gives the parent wheel class the small wheel's registered block entity type and
 * class, so placing it creates a SmallSimpleWheelBlockEntity.
 */
package com.brabefen.gearwork.content.wheel;

import com.brabefen.gearwork.GearworkBlockEntityTypes;

import edn.stratodonut.trackwork.tracks.blocks.WheelBlock;
import edn.stratodonut.trackwork.tracks.blocks.WheelBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Small wheel block backed by {@link SmallSimpleWheelBlockEntity}.
 */
public class SmallSimpleWheelBlock extends WheelBlock {
    public SmallSimpleWheelBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntityType<WheelBlockEntity> getBlockEntityType() {
        // A raw cast is used because the registered type's generic parameter differs from the
        // WheelBlockEntity the parent signature expects.
        return (BlockEntityType) GearworkBlockEntityTypes.SMALL_SIMPLE_WHEEL.get();
    }

    @Override
    public Class<WheelBlockEntity> getBlockEntityClass() {
        // Goes through Class<?> because Java rejects a direct cast between the two Class types.
        return (Class<WheelBlockEntity>) (Class<?>) SmallSimpleWheelBlockEntity.class;
    }
}
