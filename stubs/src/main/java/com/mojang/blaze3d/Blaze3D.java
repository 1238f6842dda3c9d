// Stand-in for Blaze3D: openPath would hand a file or folder to the system; the host only records the path.
package com.mojang.blaze3d;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class Blaze3D {
    private static final List<Path> OPENED = new ArrayList<>();

    public static void openPath(Path path) {
        OPENED.add(path);
    }

    /** The paths opened so far, oldest first. */
    public static List<Path> openedPaths() {
        return OPENED;
    }
}
