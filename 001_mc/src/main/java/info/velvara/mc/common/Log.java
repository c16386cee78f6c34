package info.velvara.mc.common;

/** Minimal logging abstraction so the shared core stays platform-agnostic. */
public interface Log {
    void info(String message);

    void warn(String message);

    /** Log only when debug is enabled in the settings. */
    default void debug(Settings settings, String message) {
        // A null settings object suppresses debug output instead of throwing.
        if (settings != null && settings.debug()) {
            info("[debug] " + message);
        }
    }
}
