package util;

/**
 * Size of the advanced face preview, set by FaceCaptureFragment once its surface is measured:
 * MAX_EDGE is the surface width and MIN_EDGE the 4:3 height derived from it.
 */
public class PreviewDimensions {
    public static int STILL_READER_MAX_EDGE = 480;
    public static int STILL_READER_MIN_EDGE = 640;
}
