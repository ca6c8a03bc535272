/*
 * Resizes a view by rewriting the width and height of its layout params.
 */
package com.example.decode.shakereport.util;

import android.view.View;
import android.view.ViewGroup;

public class DimensionsUtils {

    /**
     * The view must already have layout params, which it gets from being inside a parent.
     */
    public static void setDimensions(View view, int width, int height) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        // Passing the params back requests a new layout; editing the fields alone does not.
        view.setLayoutParams(layoutParams);
    }
}
