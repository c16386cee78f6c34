/*
 * Fetches a small JSON update manifest over HTTP and, when asked, the release jar it names. fetch
 * parses the manifest into Info and resolves its url against the manifest's own address; download
 * then reads that url through the same get helper, which rejects non-2xx and empty answers.
 * compareVersions orders dotted versions by number and backs Info.isNewerThan.
 */
package info.velvara.mc.common;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Reads the update manifest ({"version","url","min_plugin","mandatory"}) and downloads a release. */
public final class UpdateChecker {

    /** One manifest. A relative url counts from the manifest's own address. */
    public static final class Info {
        public String version;
        public String url;
        @SerializedName("min_plugin")
        public String minPlugin;
        public boolean mandatory;

        public boolean isNewerThan(String current) {
            // A manifest without a version is never newer; otherwise the comparison is numeric, so
            // 1.10.0 is newer than 1.4.0.
            return version != null && compareVersions(version, current) > 0;
        }
    }

    private final String manifestUrl;
    private final String userAgent;
    /**
     * Unlike the API client, this one follows normal redirects, so a manifest or jar reached
     * through a redirect still downloads.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5)).followRedirects(HttpClient.Redirect.NORMAL).build();

    public UpdateChecker(String manifestUrl, String userAgent) {
        this.manifestUrl = manifestUrl;
        this.userAgent = userAgent;
    }

    public Info fetch() throws IOException, InterruptedException {
        Info info = new Gson().fromJson(new String(get(manifestUrl), StandardCharsets.UTF_8), Info.class);
        // A document that parses to null or lacks a version is rejected, so callers never get an
        // Info without a version.
        if (info == null || info.version == null) throw new IOException("ongeldig update-manifest");
        // For example, a manifest at .../downloads/version-paper.json with the url
        // gatekeeper-1.10.0.jar resolves to .../downloads/gatekeeper-1.10.0.jar; an absolute url
        // stays as it is.
        if (info.url != null) info.url = URI.create(manifestUrl).resolve(info.url).toString();
        return info;
    }

    /** The bytes of the release jar at info.url. */
    public byte[] download(Info info) throws IOException, InterruptedException {
        return get(info.url);
    }

    private byte[] get(String url) throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
                .header("User-Agent", userAgent).GET().build();
        HttpResponse<byte[]> res = http.send(req, HttpResponse.BodyHandlers.ofByteArray());
        if (res.statusCode() / 100 != 2) throw new IOException("HTTP " + res.statusCode() + " van " + url);
        // An empty body also counts as an error, so download never returns a zero-length jar.
        if (res.body().length == 0) throw new IOException("leeg antwoord van " + url);
        return res.body();
    }

    /** Numeric dot parts; a missing part counts 0, so 1.4 = 1.4.0 < 1.10.0. */
    public static int compareVersions(String a, String b) {
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? number(pa[i]) : 0;
            int y = i < pb.length ? number(pb[i]) : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    private static int number(String part) {
        // Everything from the first non-digit onward is dropped: "4-rc1" gives 4, and "rc" gives
        // an empty string and so 0.
        String digits = part.replaceAll("\\D.*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
