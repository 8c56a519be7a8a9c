package com.brabefen.gearwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.foundation.blockentity.NetworkedSplitShaftBlockEntity;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.sable.SableBodyIds;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.ui.OptionSet;
import com.brabefen.synaxis.foundation.ui.UiSchema;
import com.mojang.serialization.Codec;
import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

/**
 * The mod loaded once through the stand-in loader, and a fresh server with its overworld, a
 * client copy of it and a survival player, as the tests' host.
 */
public final class TestWorld implements AutoCloseable {
    /**
     * Static, so loading runs once for every test that touches this class.
     */
    public static final ModLoader MODS = ModLoader.load(Dist.CLIENT, Path.of("target", "no-config"));

    /**
     * Each instance gets its own server, overworld, client copy and player; close() stops the
     * server.
     */
    public final MinecraftServer server = new MinecraftServer();
    public final ServerLevel level = server.overworld();
    public final ClientLevel client = new ClientLevel(level);
    public final ServerPlayer player = new ServerPlayer();

    /** Stone from y = 0 up to, not including, {@code top}, over a square round the origin. */
    public TestWorld stoneGround(int top) {
        // A 9 by 9 square from -4 to 4, and top is exclusive: stoneGround(1) lays one layer whose
        // top face is at y = 1.
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                for (int y = 0; y < top; y++) {
                    level.setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        return this;
    }

    /** A body of 200 kg whose plot's centre block has its centre at the given world point. */
    public ServerSubLevel body(double x, double y, double z) {
        // The rotation point is set to the centre of the plot's centre block, and the position is
        // set so that this point lands at (x, y, z). Example: body(0.5, 2.5, 0.5) over
        // stoneGround(1) puts it 1.5 above the top.
        ServerSubLevel body = SubLevelContainer.getContainer(level).allocateSubLevel();
        Vec3 center = body.getPlot().getCenterBlock().getCenter();
        body.logicalPose().rotationPoint().set(center.x, center.y, center.z);
        body.logicalPose().position().set(x, y, z).sub(body.logicalPose().rotationPoint());
        body.setMass(200.0);
        // The mass and every principal moment are both 200.
        body.inertiaTensor().identity().scale(200.0);
        return body;
    }

    public BodyId bodyId(ServerSubLevel body) {
        return SableBodyIds.of(level, body);
    }

    public BlockPos place(BlockPos pos, Block block, Direction facing) {
        level.setBlock(pos, block.defaultBlockState().setValue(HorizontalKineticBlock.HORIZONTAL_FACING, facing), Block.UPDATE_ALL);
        return pos;
    }

    /** A mount of {@code block} facing east in the centre of {@code body}, with {@code item} installed by the player. */
    public BlockPos mount(ServerSubLevel body, Block block, Item item) {
        // Facing east, so the axle runs along X.
        BlockPos pos = place(body.getPlot().getCenterBlock(), block, Direction.EAST);
        use(pos, new ItemStack(item));
        return pos;
    }

    /** The player uses {@code held} (put in the main hand) on the top of the block at {@code pos}. */
    public InteractionResult use(BlockPos pos, ItemStack held) {
        // The stack goes into the main hand first, because the mount's empty-hand extraction
        // checks the main hand; an empty stack here takes the item out.
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        // The hit is on the top face at the block's centre.
        return player.gameMode.useItemOn(player, level, held, InteractionHand.MAIN_HAND,
                new BlockHitResult(pos.getCenter(), Direction.UP, pos, false));
    }

    @SuppressWarnings("unchecked")
    public <T> T blockEntity(BlockPos pos) {
        // The cast is unchecked; a wrong type shows up as a ClassCastException where the caller
        // assigns the result.
        return (T) level.getBlockEntity(pos);
    }

    @SuppressWarnings("unchecked")
    public <T> T clientBlockEntity(BlockPos pos) {
        return (T) client.getBlockEntity(pos);
    }

    /** {@code value} as the payload of {@code command}. */
    @SuppressWarnings("unchecked")
    public static Tag encode(CommandKey<?> command, Object value) {
        // getOrThrow throws when the command's codec rejects the value.
        return ((Codec<Object>) command.codec()).encodeStart(NbtOps.INSTANCE, value).getOrThrow();
    }

    /**
     * Sends every command the screen names, by its id, and checks that each is taken: an action with no
     * payload; a field's command with a new value (a number just past the middle of the last range given, a
     * toggle flipped, an option's last value, {@code text} for text), which the field then holds.
     * Returns the fields set.
     */
    public static List<StateKey<?>> sendEveryScreenCommand(NetworkedSplitShaftBlockEntity be, String text) {
        List<StateKey<?>> set = new ArrayList<>();
        // element holds the last field or action entry and range the last range seen; a command
        // entry acts on them. A command must come after an element, and a number field needs a
        // range before it.
        UiSchema.Entry element = null;
        List<Object> range = null;
        for (UiSchema.Entry entry : be.uiSchema().entries()) {
            switch (entry.kind()) {
                case "text", "number", "toggle", "option", "readonly", "action" -> element = entry;
                case "range" -> range = entry.args();
                case "command" -> {
                    CommandKey<?> command = (CommandKey<?>) entry.args().getFirst();
                    if (element.kind().equals("action")) {
                        // Actions are sent with no payload; the command id is the failure message.
                        assertTrue(be.dispatchCommand(command.id(), null, null), command.id().toString());
                        continue;
                    }
                    StateKey<?> field = (StateKey<?>) element.args().getFirst();
                    Object value = switch (element.kind()) {
                        // 0.55 of the way through the range. Example: a range of 0 to 10 gives
                        // 5.5.
                        case "number" -> (Double) range.get(0) + 0.55 * ((Double) range.get(1) - (Double) range.get(0));
                        // The toggle is flipped from its current value, so the change is always
                        // visible.
                        case "toggle" -> !(Boolean) be.getState(field);
                        case "option" -> ((OptionSet<?>) element.args().get(1)).values().getLast();
                        default -> text;
                    };
                    assertTrue(be.dispatchCommand(command.id(), encode(command, value), null), command.id().toString());
                    // The field must then hold exactly the value sent.
                    assertEquals(value, be.getState(field), command.id().toString());
                    set.add(field);
                }
                default -> {
                }
            }
        }
        return set;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // The server ticks before the client each time.
            server.tickServer();
            client.tick();
        }
    }

    public Map<BodyId, SynaxisPhysics.AppliedForces> substep() {
        // One physics substep, separate from the server ticks; it returns the forces applied per
        // body.
        return SynaxisPhysics.runSubstep(level);
    }

    @Override
    public void close() {
        server.stopServer();
    }
}
