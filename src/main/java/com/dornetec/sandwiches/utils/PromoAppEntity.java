/*
 * Holds one cross-promotion entry as Gson maps it from the apps JSON array: a title per language
 * code, a package name that the loaders check against installed packages, a fullscreen flag
 * defaulting to false and a priority defaulting to 0. It implements Serializable so it can be
 * serialized with the standard Java mechanism.
 */
package com.dornetec.sandwiches.utils;

import com.dornetec.sandwiches.MyApplication;

import java.io.Serializable;
import java.util.Map;

public class PromoAppEntity implements Serializable {

    private Map<String, String> title;
    private String pkg;
    private boolean fullscreen_available = false;
    private int priority = 0;

    public String getTitle() {
        // Looks up the title for the current MyApplication.lng; it gives null when that language
        // has no entry, and title must have been set.
        return title.get(MyApplication.lng);
    }

    public void setTitle(Map<String, String> title) {
        this.title = title;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public boolean isFullscreen_available() {
        return fullscreen_available;
    }

    public void setFullscreen_available(boolean fullscreen_available) {
        this.fullscreen_available = fullscreen_available;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
