// Stand-in for the Velocity API (not served here): only what Velvara Gatekeeper and the console proxy call.
package com.velocitypowered.api.event;

import java.util.Optional;

import net.kyori.adventure.text.Component;

public interface ResultedEvent<R extends ResultedEvent.Result> {
    R getResult();

    void setResult(R result);

    interface Result {
        boolean isAllowed();
    }

    /** Allowed, or denied with a reason for the player. */
    final class ComponentResult implements Result {
        private final Component reason;

        private ComponentResult(Component reason) { this.reason = reason; }

        public static ComponentResult allowed() { return new ComponentResult(null); }
        public static ComponentResult denied(Component reason) { return new ComponentResult(reason); }

        @Override public boolean isAllowed() { return reason == null; }
        public Optional<Component> getReasonComponent() { return Optional.ofNullable(reason); }
    }
}
