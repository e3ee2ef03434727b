// Stand-in for React Native's ReactActivityDelegate (the host framework, not rebuilt here): loading
// the main component sets a plain root view, tagged with the component's name, as the content.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactActivityDelegate {
    private final Activity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    public void onCreate(Bundle savedInstanceState) {
        FrameLayout rootView = new FrameLayout(activity);
        rootView.setTag(mainComponentName);
        activity.setContentView(rootView);
    }

    /** No JS side runs here, so a back press is never handled by it. */
    public boolean onBackPressed() {
        return false;
    }
}
