/*
 * Computes reader insets and cutout mode: full screen drops all insets, otherwise the bottom uses
 * the larger of bars and keyboard.
 */
package com.brivevo.app;

final class ReaderViewportPolicy {
    static int top(boolean readerFullScreen,int barsAndCutout) { return readerFullScreen ? 0 : barsAndCutout; }
    static int bottom(boolean readerFullScreen,int bars,int ime) { return readerFullScreen ? 0 : Math.max(bars,ime); }
    static int cutoutMode(boolean readerFullScreen,int sdk) { return sdk < 28 || !readerFullScreen ? 0 : sdk >= 30 ? 3 : 1; }
}
