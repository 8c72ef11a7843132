/*
 * Stand-in for the MPAndroidChart library (com.github.mikephil.charting, 3.1.x API), which no
 * registry here serves. Only the members the app calls.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

    private boolean wordWrapEnabled;

    public void setWordWrapEnabled(boolean enabled) {
        this.wordWrapEnabled = enabled;
    }

    public boolean isWordWrapEnabled() {
        return wordWrapEnabled;
    }
}
