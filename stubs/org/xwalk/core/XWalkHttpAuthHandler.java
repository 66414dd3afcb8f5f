// Stand-in for the Crosswalk runtime (a renderer that no registry serves): only the members that
// the Crosswalk Cordova engine and the app call, doing no rendering.
package org.xwalk.core;

public interface XWalkHttpAuthHandler {
    void proceed(String username, String password);

    void cancel();
}
