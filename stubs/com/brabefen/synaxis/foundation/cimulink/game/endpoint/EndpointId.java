// Stand-in for Cimulink's EndpointId: identity of a device endpoint that circuits connect to.
package com.brabefen.synaxis.foundation.cimulink.game.endpoint;

import java.util.UUID;

public record EndpointId(UUID id) {
    public static EndpointId random() {
        return new EndpointId(UUID.randomUUID());
    }
}
