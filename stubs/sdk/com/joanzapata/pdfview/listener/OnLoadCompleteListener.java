/*
 * Stand-in for a listener of the android-pdfview library, which no package registry serves:
 * load complete, called with the page count.
 */
package com.joanzapata.pdfview.listener;

public interface OnLoadCompleteListener {

    void loadComplete(int pageCount);
}
