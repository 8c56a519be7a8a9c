// Stand-in for Synaxis's SyncTarget: which clients receive a state field.
package com.brabefen.synaxis.foundation.state;

public enum SyncTarget {
    /** Clients drawing the block. */
    RENDER,
    /** Clients viewing its configuration screen. */
    UI
}
