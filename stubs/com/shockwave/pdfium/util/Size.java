// Stand-in for the native pdfium-android library (which cannot load on a JVM); the pages are rendered with Apache PDFBox.
package com.shockwave.pdfium.util;

public class Size {
    private final int width, height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
