// Stand-in for the Velocity API, not Velocity itself: only what VelocityParty calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.server.RegisteredServer;

// A player's connection to a backend server.
public interface ServerConnection {
    RegisteredServer getServer();
}
