// Stand-in for the Velocity API, not Velocity itself: only what VelocityParty calls.
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

// A player or the console: whoever types a command, and receives messages as an Adventure Audience.
public interface CommandSource extends Audience {
}
