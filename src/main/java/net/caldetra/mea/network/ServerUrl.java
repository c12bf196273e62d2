package net.caldetra.mea.network;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The one setting for the server's base URL.
 * <p>
 * The requests name several placeholder hosts ({@code app-cms.example}, {@code conference-cms.example},
 * {@code events-backend.example}, {@code cms.example}, ...): they are all one backend. When the Java system
 * property {@value #PROPERTY} is set, e.g. {@code -Dmea.server=https://127.0.0.1:8443}, every URL whose host
 * ends in ".example" goes to that base instead: scheme, host and port are replaced, path and query are kept
 * ({@code https://cms.example/conference/api/convention} becomes
 * {@code https://127.0.0.1:8443/conference/api/convention}). Unset, every URL is used as written.
 * <p>
 * Applied in {@link Connection#url}, so RequestHelper, BaseRequest and ImageLoader follow it, in
 * {@link net.caldetra.mea.image.ServerGlideModule} for Glide and in the Piwik tracker.
 */
public final class ServerUrl {

    public static final String PROPERTY = "mea.server";

    private static final String PLACEHOLDER_DOMAIN = ".example";

    private ServerUrl() {
    }

    /**
     * @return the url on the configured server, or the url unchanged
     */
    public static String rewrite(String url) {
        String base = System.getProperty(PROPERTY);
        if (url == null || base == null || base.isEmpty()) {
            return url;
        }
        int hostStart = url.indexOf("://");
        if (hostStart < 0) {
            return url;
        }
        hostStart += 3;
        int hostEnd = hostStart;
        while (hostEnd < url.length() && "/?#".indexOf(url.charAt(hostEnd)) < 0) {
            hostEnd++;
        }
        String host = url.substring(hostStart, hostEnd);
        if (host.contains(":")) {
            host = host.substring(0, host.indexOf(':'));
        }
        if (!host.toLowerCase().endsWith(PLACEHOLDER_DOMAIN)) {
            return url;
        }
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + url.substring(hostEnd);
    }

    public static URL rewrite(URL url) {
        String rewritten = rewrite(url.toString());
        if (rewritten.equals(url.toString())) {
            return url;
        }
        try {
            return new URL(rewritten);
        } catch (MalformedURLException e) {
            return url;
        }
    }
}
