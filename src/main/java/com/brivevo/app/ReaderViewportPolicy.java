package com.brivevo.app;

final class ReaderViewportPolicy {
    static int top(boolean fiveSlot,int barsAndCutout) { return fiveSlot ? 0 : barsAndCutout; }
    static int bottom(boolean fiveSlot,int bars,int ime) { return fiveSlot ? 0 : Math.max(bars,ime); }
    /**
     * Values match the cutout modes default (0), short edges (1, API 28+) and always (3, API 30+).
     */
    static int cutoutMode(boolean fiveSlot,int sdk) { return sdk < 28 || !fiveSlot ? 0 : sdk >= 30 ? 3 : 1; }
}
