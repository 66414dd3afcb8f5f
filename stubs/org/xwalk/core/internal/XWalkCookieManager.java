// Stand-in for the Crosswalk runtime (a renderer that no registry serves): only the members that
// the Crosswalk Cordova engine and the app call, doing no rendering.
package org.xwalk.core.internal;

import android.net.Uri;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** The runtime's one cookie store: cookies by host, then by name. */
public class XWalkCookieManager {

    private static final Map<String, Map<String, String>> cookies = new HashMap<String, Map<String, String>>();
    private static boolean acceptCookie = true;

    public void setAcceptCookie(boolean accept) {
        synchronized (cookies) {
            acceptCookie = accept;
        }
    }

    public void removeAllCookie() {
        synchronized (cookies) {
            cookies.clear();
        }
    }

    /** Keeps the "name=value" part of a Set-Cookie value; the attributes after ';' are dropped. */
    protected void store(String url, String value) {
        String pair = value.split(";", 2)[0].trim();
        int eq = pair.indexOf('=');
        if (eq <= 0) {
            return;
        }
        synchronized (cookies) {
            if (!acceptCookie) {
                return;
            }
            Map<String, String> host = cookies.get(Uri.parse(url).getHost());
            if (host == null) {
                host = new LinkedHashMap<String, String>();
                cookies.put(Uri.parse(url).getHost(), host);
            }
            host.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
    }

    /** The host's cookies as "a=1; b=2", or null when it has none. */
    protected String lookup(String url) {
        synchronized (cookies) {
            Map<String, String> host = cookies.get(Uri.parse(url).getHost());
            if (host == null || host.isEmpty()) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : host.entrySet()) {
                sb.append(sb.length() == 0 ? "" : "; ").append(e.getKey()).append('=').append(e.getValue());
            }
            return sb.toString();
        }
    }
}
