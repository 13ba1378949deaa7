/*
 * Wraps one given View in an Android Presentation on the display passed in, so the view shows
 * there while the presentation is shown.
 */
package com.htc.vr.sdk;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;

/**
 * Shows the VR view on the external (HMD) display.
 */
public class VRPresentation extends Presentation {
    private final View mView;

    public VRPresentation(Context outerContext, Display display, View view) {
        super(outerContext, display);
        mView = view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is set in onCreate, once the dialog's window exists.
        setContentView(mView);
    }
}
