// Stand-in for the Velocity API, not Velocity itself: only what VelocityParty calls.
package com.velocitypowered.api.proxy;

// A request to move a player to another backend server.
public interface ConnectionRequestBuilder {
    // Starts the move without waiting for, or reporting, its outcome.
    void fireAndForget();
}
