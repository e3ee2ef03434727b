// Stand-in for React Native's DefaultReactActivityDelegate (the host framework, not rebuilt here).
package com.facebook.react.defaults;

import android.app.Activity;
import com.facebook.react.ReactActivityDelegate;

public class DefaultReactActivityDelegate extends ReactActivityDelegate {
    /**
     * fabricEnabled is ignored here, unlike React Native.
     */
    public DefaultReactActivityDelegate(Activity activity, String mainComponentName, boolean fabricEnabled) {
        super(activity, mainComponentName);
    }
}
