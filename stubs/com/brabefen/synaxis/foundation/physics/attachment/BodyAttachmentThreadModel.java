// Stand-in for Synaxis's BodyAttachmentThreadModel: which threads touch an attachment.
package com.brabefen.synaxis.foundation.physics.attachment;

public enum BodyAttachmentThreadModel {
    /** Read and written from the physics thread as well as the game thread. */
    PHYSICS_SAFE
}
