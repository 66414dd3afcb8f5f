// Stand-in for the Crosswalk runtime (a renderer that no registry serves): only the members that
// the Crosswalk Cordova engine and the app call, doing no rendering.
package org.xwalk.core;

import android.graphics.Bitmap;

public interface XWalkGetBitmapCallback {
    void onFinishGetBitmap(Bitmap bitmap, int response);
}
