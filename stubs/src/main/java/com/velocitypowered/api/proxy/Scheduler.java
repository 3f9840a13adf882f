// Stand-in for the Velocity API, not Velocity itself: only what VelocityParty calls.
package com.velocitypowered.api.proxy;

import java.util.concurrent.TimeUnit;

public interface Scheduler {
    TaskBuilder buildTask(Object plugin, Runnable task);

    // Runs the task once after the delay (none by default), or again every repeat period when one is set.
    interface TaskBuilder {
        TaskBuilder delay(long time, TimeUnit unit);

        TaskBuilder repeat(long time, TimeUnit unit);

        /**
         * Velocity's schedule() returns the ScheduledTask; here nothing comes back.
         */
        void schedule();
    }
}
