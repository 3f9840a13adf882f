// Stand-in for the Velocity API, not Velocity itself: only what VelocityParty calls.
package com.velocitypowered.api.proxy;

import java.util.function.Consumer;

public interface EventManager {
    // The handler then receives every event of that class that the proxy fires.
    <E> void register(Object plugin, Class<E> eventClass, Consumer<E> handler);
}
