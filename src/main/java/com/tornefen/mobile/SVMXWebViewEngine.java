/*
 * Changes back navigation in a Crosswalk-based Cordova web view engine. Instead of stepping back
 * one page, goBack jumps straight to the first entry in the history.
 */
package com.tornefen.mobile;

import android.content.Context;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.LOG;
import org.crosswalk.engine.XWalkWebViewEngine;
import org.xwalk.core.XWalkNavigationHistory;

public class SVMXWebViewEngine extends XWalkWebViewEngine {

    public SVMXWebViewEngine(Context context, CordovaPreferences preferences) {
        super(context, preferences);
    }

    @Override
    public boolean goBack() {
        boolean result = false;
        XWalkNavigationHistory h = webView.getNavigationHistory();
        // Check webview first to see if there is a history
        int currentIndex = h.getCurrentIndex();
        
        
        LOG.d("XWalkWebViewEngine", "backHistory Special Handling - going back in list: "+currentIndex);
        // At index 0 there is nothing to go back to, so false is returned. At index 3, navigate
        // moves back 3 steps to entry 0 and true is returned.
        result = currentIndex != 0;
        if(result)
        {
            // Navigate backward by currentIndex steps; a negative index is logged and not handled
            if (currentIndex > 0){
                h.navigate(XWalkNavigationHistory.Direction.BACKWARD, currentIndex);
            }else {
                LOG.w("XWalkWebViewEngine", "WARNING: Current history index is negative!!!");
                result = false;
            }
        }
        
        return result;
    }
    
}
