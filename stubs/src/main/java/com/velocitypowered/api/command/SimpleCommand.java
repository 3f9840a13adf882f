// Stand-in for the Velocity API, not Velocity itself: only what VelocityParty calls.
package com.velocitypowered.api.command;

public interface SimpleCommand {
    void execute(Invocation invocation);

    // Who typed the command, and the words after its alias.
    interface Invocation {
        /**
         * Velocity's Invocation also offers alias(); this stub gives only the source and
         * arguments.
         */
        CommandSource source();

        String[] arguments();
    }
}
