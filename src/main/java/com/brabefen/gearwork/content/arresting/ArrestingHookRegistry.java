/*
 * Keeps a static, thread-safe record of arresting hook block positions for each dimension, stored
 * as packed longs. register and unregister add and drop positions. snapshot unpacks one level's
 * positions into a new list of BlockPos.
 */
package com.brabefen.gearwork.content.arresting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class ArrestingHookRegistry {
	private static final Map<ResourceKey<Level>, Set<Long>> HOOKS_BY_DIMENSION = new ConcurrentHashMap<>();

	private ArrestingHookRegistry() {
	}

	public static void register(ServerLevel level, BlockPos pos) {
		// The per-dimension set is created on first registration; registering the same position
		// twice keeps one entry.
		HOOKS_BY_DIMENSION.computeIfAbsent(level.m_46472_(), k -> ConcurrentHashMap.newKeySet()).add(pos.m_121878_());
	}

	public static void unregister(ServerLevel level, BlockPos pos) {
		Set<Long> set = HOOKS_BY_DIMENSION.get(level.m_46472_());
		if (set == null) return;
		set.remove(pos.m_121878_());
		// An emptied set is removed, so the map holds only dimensions that still have hooks.
		if (set.isEmpty()) {
			HOOKS_BY_DIMENSION.remove(level.m_46472_());
		}
	}

	/**
	 * Returns a fresh list in no particular order, or an immutable empty list when the level has
	 * no hooks.
	 */
	public static List<BlockPos> snapshot(ServerLevel level) {
		Set<Long> set = HOOKS_BY_DIMENSION.get(level.m_46472_());
		if (set == null || set.isEmpty()) return List.of();
		List<BlockPos> result = new ArrayList<>(set.size());
		for (Long packedPos : set) {
			result.add(BlockPos.m_122022_(packedPos));
		}
		return result;
	}
}
