// Stand-in for React Native's DefaultNewArchitectureEntryPoint (the host framework, not rebuilt here).
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
    public static boolean fabricEnabled = false;

    private DefaultNewArchitectureEntryPoint() {
    }
}
