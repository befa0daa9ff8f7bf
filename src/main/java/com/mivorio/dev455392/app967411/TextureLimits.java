package com.mivorio.dev455392.app967411;

/**
 * The largest bitmap the hardware canvas can draw, as read once by MaxTextureSizeLinearLayout.
 * Both start at 2048, the minimum texture size OpenGL ES 2.0 guarantees.
 */
public class TextureLimits {
    public static int maxBitmapWidth = 2048;
    public static int maxBitmapHeight = 2048;
}
