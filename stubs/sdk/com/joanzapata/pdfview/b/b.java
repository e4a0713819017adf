/*
 * Stand-in for a listener of the android-pdfview library (obfuscated build), which no package
 * registry serves. Read from PdfViewActivity (implements a, b, c in the order of its methods):
 * load complete, called with the page count.
 */
package com.joanzapata.pdfview.b;

public interface b {

    void a(int pageCount);
}
