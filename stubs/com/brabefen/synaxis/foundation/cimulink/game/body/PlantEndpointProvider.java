// Stand-in for Cimulink's PlantEndpointProvider: a block entity that offers a plant endpoint on a physics body.
package com.brabefen.synaxis.foundation.cimulink.game.body;

import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Optional;

public interface PlantEndpointProvider {
    EndpointId plantEndpointId();

    Optional<BodyId> physicsBodyId();
}
