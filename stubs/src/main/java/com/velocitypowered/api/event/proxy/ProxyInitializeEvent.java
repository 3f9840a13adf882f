// Stand-in for the Velocity API, not Velocity itself: only what VelocityParty calls.
package com.velocitypowered.api.event.proxy;

// Fired once the proxy has loaded its plugins.
public final class ProxyInitializeEvent {
}
