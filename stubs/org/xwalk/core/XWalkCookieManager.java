// Stand-in for the Crosswalk runtime (a renderer that no registry serves): only the members that
// the Crosswalk Cordova engine and the app call, doing no rendering.
package org.xwalk.core;

/** The engine's cookie manager: the same store as the runtime's internal one. */
public class XWalkCookieManager extends org.xwalk.core.internal.XWalkCookieManager {

    public void setCookie(String url, String value) {
        store(url, value);
    }

    public String getCookie(String url) {
        return lookup(url);
    }

    public void flushCookieStore() {
    }
}
