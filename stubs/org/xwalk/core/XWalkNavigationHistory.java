// Stand-in for the Crosswalk runtime (a renderer that no registry serves): only the members that
// the Crosswalk Cordova engine and the app call, doing no rendering.
package org.xwalk.core;

import java.util.ArrayList;
import java.util.List;

public class XWalkNavigationHistory {

    public enum Direction {
        BACKWARD,
        FORWARD
    }

    private final XWalkView view;
    private final List<String> urls = new ArrayList<String>();
    private int currentIndex = -1;

    XWalkNavigationHistory(XWalkView view) {
        this.view = view;
    }

    /** A new page drops the entries ahead of the current one. */
    void add(String url) {
        urls.subList(currentIndex + 1, urls.size()).clear();
        urls.add(url);
        currentIndex = urls.size() - 1;
        view.show(url);
    }

    String getCurrentUrl() {
        return currentIndex < 0 ? null : urls.get(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean canGoBack() {
        return currentIndex > 0;
    }

    public void navigate(Direction direction, int steps) {
        int target = currentIndex + (direction == Direction.BACKWARD ? -steps : steps);
        if (target >= 0 && target < urls.size()) {
            currentIndex = target;
            view.show(urls.get(target));
        }
    }

    /** Keeps only the current entry. */
    public void clear() {
        if (currentIndex >= 0) {
            String current = urls.get(currentIndex);
            urls.clear();
            urls.add(current);
            currentIndex = 0;
        }
    }
}
