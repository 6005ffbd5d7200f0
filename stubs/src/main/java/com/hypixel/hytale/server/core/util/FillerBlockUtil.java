// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.server.core.util;

/** A filler packs a block's offset from its multi-block base, five bits per axis. */
public final class FillerBlockUtil {
    private FillerBlockUtil() {
    }

    public static int unpackX(int filler) {
        return filler & 31;
    }

    public static int unpackY(int filler) {
        return (filler >> 5) & 31;
    }

    public static int unpackZ(int filler) {
        return (filler >> 10) & 31;
    }
}
