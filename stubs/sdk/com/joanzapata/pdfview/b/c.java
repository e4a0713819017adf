/*
 * Stand-in for a listener of the android-pdfview library (obfuscated build), which no package
 * registry serves. Read from PdfViewActivity: on draw, called with
 * (canvas, pageWidth, pageHeight, displayedPage).
 */
package com.joanzapata.pdfview.b;

import android.graphics.Canvas;

public interface c {

    void a(Canvas canvas, float pageWidth, float pageHeight, int displayedPage);
}
