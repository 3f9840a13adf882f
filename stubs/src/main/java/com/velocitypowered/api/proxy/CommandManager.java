// Stand-in for the Velocity API, not Velocity itself: only what VelocityParty calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.SimpleCommand;

/**
 * Velocity's register also accepts any Command and extra aliases.
 */
public interface CommandManager {
    // The command then runs when a player or the console types /alias.
    void register(String alias, SimpleCommand command);
}
