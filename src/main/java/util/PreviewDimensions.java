/*
 * Process-wide static values that start as 480 by 640 and keep the last size assigned.
 */
package util;

/**
 * Size of the advanced face preview, set by FaceCaptureFragment once its surface is measured:
 * width is the surface width and height the 4:3 height derived from it.
 */
public class PreviewDimensions {
    public static int width = 480;
    public static int height = 640;
}
