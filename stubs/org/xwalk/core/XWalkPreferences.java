// Stand-in for the Crosswalk runtime (a renderer that no registry serves): only the members that
// the Crosswalk Cordova engine and the app call, doing no rendering.
package org.xwalk.core;

public class XWalkPreferences {

    public static final String ANIMATABLE_XWALK_VIEW = "animatable-xwalk-view";
    public static final String REMOTE_DEBUGGING = "remote-debugging";
    public static final String JAVASCRIPT_CAN_OPEN_WINDOW = "javascript-can-open-window";
    public static final String ALLOW_UNIVERSAL_ACCESS_FROM_FILE = "allow-universal-access-from-file";

    /** The stand-in renders nothing, so no setting changes what it does. */
    public static void setValue(String key, boolean enabled) {
    }
}
