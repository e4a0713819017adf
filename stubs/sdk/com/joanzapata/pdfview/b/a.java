/*
 * Stand-in for a listener of the android-pdfview library (obfuscated build), which no package
 * registry serves. Read from PdfViewActivity (implements a, b, c in the order of its methods):
 * page change, called with (page, pageCount).
 */
package com.joanzapata.pdfview.b;

public interface a {

    void a(int page, int pageCount);
}
