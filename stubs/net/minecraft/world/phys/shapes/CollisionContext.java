// Stand-in for Minecraft's CollisionContext: who is asking for a collision shape; shapes here do not depend on it.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    static CollisionContext empty() {
        return new CollisionContext() {
        };
    }
}
