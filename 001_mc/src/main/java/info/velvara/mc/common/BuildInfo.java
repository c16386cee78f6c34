package info.velvara.mc.common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the plugin version from {@code version.txt} on the classpath; falls back to
 * {@code 0.0.0} when it is missing or unreadable.
 */
public final class BuildInfo {
    private BuildInfo() {}

    public static String version(Class<?> anchor) {
        try (InputStream in = anchor.getResourceAsStream("/version.txt")) {
            if (in == null) return "0.0.0";
            // Trimming drops a trailing newline or spaces, so a file that ends with a line break
            // still yields the bare version.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "0.0.0";
        }
    }
}
