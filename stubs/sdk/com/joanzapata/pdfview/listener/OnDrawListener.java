/*
 * Stand-in for a listener of the android-pdfview library, which no package registry serves:
 * on draw, called with (canvas, pageWidth, pageHeight, displayedPage).
 */
package com.joanzapata.pdfview.listener;

import android.graphics.Canvas;

public interface OnDrawListener {

    void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage);
}
