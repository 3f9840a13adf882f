// Stand-in for the Velocity API, not Velocity itself: only what VelocityParty calls.
package com.velocitypowered.api.proxy.server;

// A backend server that players can be sent to.
public interface RegisteredServer {
    ServerInfo getServerInfo();
}
