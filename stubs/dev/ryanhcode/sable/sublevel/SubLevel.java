// Stand-in for Sable's SubLevel: a physics body made of blocks kept in a plot of its level.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

public abstract class SubLevel {
    private final UUID uniqueId;
    private boolean removed;

    protected SubLevel(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void markRemoved() {
        removed = true;
    }
}
