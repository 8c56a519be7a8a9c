// Stand-in for Sable's SubLevel: a physics body made of blocks kept in a plot of its level.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

public abstract class SubLevel {
    private final UUID uniqueId;

    protected SubLevel(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    /** Sub-levels are never removed here; each lasts as long as its level. */
    public boolean isRemoved() {
        return false;
    }
}
