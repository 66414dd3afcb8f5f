// Stand-in for the Crosswalk runtime (a renderer that no registry serves): only the members that
// the Crosswalk Cordova engine and the app call, doing no rendering.
package org.xwalk.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class XWalkActivityDelegate {

    private final Runnable completeCommand;
    private boolean ready;

    public XWalkActivityDelegate(Activity activity, Runnable cancelCommand, Runnable completeCommand) {
        this.completeCommand = completeCommand;
    }

    public boolean isXWalkReady() {
        return ready;
    }

    /** The runtime is ready on the first resume; the complete command runs from the main looper. */
    public void onResume() {
        if (!ready) {
            ready = true;
            new Handler(Looper.getMainLooper()).post(completeCommand);
        }
    }
}
