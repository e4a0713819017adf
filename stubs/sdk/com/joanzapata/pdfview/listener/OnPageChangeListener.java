/*
 * Stand-in for a listener of the android-pdfview library, which no package registry serves:
 * page change, called with (page, pageCount).
 */
package com.joanzapata.pdfview.listener;

public interface OnPageChangeListener {

    void onPageChanged(int page, int pageCount);
}
