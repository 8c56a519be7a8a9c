/*
 * Declares the client-side partial models as static constants, and each one is built once when the
 * class is initialised. The mod's own models go through block(), which resolves the path under the
 * mod's own namespace. The Trackwork parts go through external(), which takes a namespace and a
 * full path exactly as given. Calling init() early forces that initialisation, so the constants
 * exist before any renderer reads them.
 */
package com.brabefen.gearwork.client;

import com.jozufozu.flywheel.core.PartialModel;
import com.brabefen.gearwork.GearworkMod;

import net.minecraft.resources.ResourceLocation;

/**
 * 集中管理客户端 PartialModel。
 */
public class GearworkPartialModels {

    /** 起落架机械臂模型（{@code block/partial/landing_gear_arm}）。 */
    public static final PartialModel LANDING_GEAR_ARM = block("partial/landing_gear_arm");

    /** 起落架车轮模型（{@code block/partial/landing_gear_wheel}）。 */
    public static final PartialModel LANDING_GEAR_WHEEL = block("partial/landing_gear_wheel");

    /** 单轮落架车轮模型。 */
    public static final PartialModel OLEO_WHEEL_SINGLE = block("oleo_wheel_single");

    /** 双轮落架车轮模型。 */
    public static final PartialModel OLEO_WHEEL_TWIN = block("oleo_wheel_twin");

    /** 小型简易车轮模型。 */
    public static final PartialModel SMALL_SIMPLE_WHEEL = block("small_simple_wheel");

    // ------- Trackwork 相关（跨命名空间引用） -------
    /** 简易车轮轮肋。 */
    public static final PartialModel SIMPLE_WHEEL_RIB =
            external("trackwork", "block/partial/simple_wheel_rib");
    /** 简易车轮上层轮肋。 */
    public static final PartialModel SIMPLE_WHEEL_RIB_UPPER =
            external("trackwork", "block/partial/simple_wheel_rib_upper");
    /** 简易车轮弹簧底座。 */
    public static final PartialModel SIMPLE_WHEEL_SPRING_BASE =
            external("trackwork", "block/partial/simple_wheel_spring_base");
    /** 简易车轮弹簧线圈。 */
    public static final PartialModel SIMPLE_WHEEL_SPRING_COIL =
            external("trackwork", "block/partial/simple_wheel_spring_coil");

    /** 落架支柱上段模型。 */
    public static final PartialModel OLEO_STRUT_UPPER = block("partial/oleo_strut_upper");

    /** 落架支柱下段模型。 */
    public static final PartialModel OLEO_STRUT_LOWER = block("partial/oleo_strut_lower");

    /**
     * 本模组 {@code assets/gearwork/models/block/} 下的部分模型。
     */
    private static PartialModel block(String path) {
        // Prepends "block/", so "partial/landing_gear_arm" becomes
        // "block/partial/landing_gear_arm". Entries passed without "partial/", such as
        // "oleo_wheel_single", therefore resolve directly under block/.
        return new PartialModel(GearworkMod.id("block/" + path));
    }

    /**
     * 引用其它命名空间的 PartialModel。
     *
     * @param namespace 目标模组 id
     * @param path      资源路径
     */
    private static PartialModel external(String namespace, String path) {
        // Adds no prefix, so callers must pass the full path, including the leading
        // "block/partial/" segment.
        return new PartialModel(new ResourceLocation(namespace, path));
    }

    public static void init() {
        // 触发类加载，使上述 PartialModel 常量完成创建与注册。
    }
}
