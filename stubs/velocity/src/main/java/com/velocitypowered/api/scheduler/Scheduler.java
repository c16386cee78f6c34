// Stand-in for the Velocity API (not served here): only what Velvara Gatekeeper and the console proxy call.
package com.velocitypowered.api.scheduler;

import java.time.Duration;

public interface Scheduler {
    TaskBuilder buildTask(Object plugin, Runnable task);

    /** Without delay and repeat the task runs once, at once. */
    interface TaskBuilder {
        TaskBuilder delay(Duration delay);
        TaskBuilder repeat(Duration period);
        void schedule();
    }
}
