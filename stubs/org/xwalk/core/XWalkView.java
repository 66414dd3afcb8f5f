// Stand-in for the Crosswalk runtime (a renderer that no registry serves): only the members that
// the Crosswalk Cordova engine and the app call, doing no rendering.
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

public class XWalkView extends FrameLayout {

    public static class ExtensionManager {
        public void loadExtension(String path) {
        }
    }

    private final XWalkNavigationHistory history = new XWalkNavigationHistory(this);
    private final ExtensionManager extensionManager = new ExtensionManager();
    private XWalkUIClient uiClient;
    private String userAgent = "Crosswalk";

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Puts the page into the history and shows it. */
    public void load(String url, String content) {
        history.add(url);
    }

    /** Reports a page's start and finish to the UI client, as a renderer does for each load. */
    void show(String url) {
        if (uiClient != null) {
            uiClient.onPageLoadStarted(this, url);
            uiClient.onPageLoadStopped(this, url, XWalkUIClient.LoadStatus.FINISHED);
        }
    }

    public String getUrl() {
        return history.getCurrentUrl();
    }

    public XWalkNavigationHistory getNavigationHistory() {
        return history;
    }

    public void setResourceClient(XWalkResourceClient client) {
    }

    public void setUIClient(XWalkUIClient client) {
        uiClient = client;
    }

    public void addJavascriptInterface(Object object, String name) {
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
    }

    public ExtensionManager getExtensionManager() {
        return extensionManager;
    }

    public void setUserAgentString(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgentString() {
        return userAgent;
    }

    public void setZOrderOnTop(boolean onTop) {
    }

    public void setNetworkAvailable(boolean available) {
    }

    public void pauseTimers() {
    }

    public void resumeTimers() {
    }

    public void stopLoading() {
    }

    public void clearCache(boolean includeDiskFiles) {
    }

    public void onDestroy() {
    }

    public boolean onNewIntent(Intent intent) {
        return false;
    }

    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void captureBitmapAsync(XWalkGetBitmapCallback callback) {
    }
}
