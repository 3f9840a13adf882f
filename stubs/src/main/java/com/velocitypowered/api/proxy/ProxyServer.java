// Stand-in for the Velocity API, not Velocity itself: only what VelocityParty calls.
package com.velocitypowered.api.proxy;

import java.util.Optional;
import java.util.UUID;

public interface ProxyServer {
    CommandManager getCommandManager();

    Scheduler getScheduler();

    Optional<Player> getPlayer(UUID uuid);

    // Online players only; the name's case is ignored.
    Optional<Player> getPlayer(String username);
}
