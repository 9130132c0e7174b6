// Stand-in for the on-device face/card engine (ai.icenter.face3d.native_lib), which no package
// registry serves. It keeps the engine's names and judges each bitmap with simple pixel statistics.
package ai.icenter.face3d.native_lib;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Status values shared by the card and the face engine, and the pixel scan both use.
 */
public class Utils {

    /**
     * One result per frame. FIT means ready to capture; TIME_EXCEED means the session's time ran
     * out; the others say what the user should change.
     */
    public enum a_2 {
        FIT, TIME_EXCEED,
        NO_CARD, CARD_FLIPPING_DONE, CARD_BLUR, CARD_NEAR, CARD_FAR, CARD_TILT,
        CARD_LEFT, CARD_TOP, CARD_RIGHT, CARD_BOTTOM,
        NO_FACE, FACE_DARK, FACE_BLUR, FACE_NEAR, FACE_FAR,
        FACE_LEFT, FACE_TOP, FACE_RIGHT, FACE_BOTTOM
    }

    /**
     * Measures a bitmap on a grid of at most 64 x 64 samples. A sample is "content" when its
     * luminance differs by more than 32 from the mean of the border samples (the background).
     */
    static final class Scan {
        int samples;
        int content;
        /** Mean luminance (0 to 255) and its standard deviation over all samples. */
        double mean;
        double contrast;
        /** Mean luminance step between neighbouring samples inside the content box. */
        double sharpness;
        /** Content box in bitmap pixels (right and bottom exclusive). */
        int left;
        int top;
        int right;
        int bottom;
        int width;
        int height;
        /** Luminance of each sample, and the samples' distance in bitmap pixels. */
        int[][] lum;
        int step;

        Scan(Bitmap bitmap) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            step = Math.max(1, Math.max(width, height) / 64);
            int cols = (width + step - 1) / step;
            int rows = (height + step - 1) / step;
            lum = new int[rows][cols];
            double sum = 0;
            double squares = 0;
            double border = 0;
            int borderCount = 0;
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    int pixel = bitmap.getPixel(c * step, r * step);
                    int l = (299 * Color.red(pixel) + 587 * Color.green(pixel) + 114 * Color.blue(pixel)) / 1000;
                    lum[r][c] = l;
                    sum += l;
                    squares += (double) l * l;
                    if (r == 0 || c == 0 || r == rows - 1 || c == cols - 1) {
                        border += l;
                        borderCount++;
                    }
                }
            }
            samples = rows * cols;
            mean = sum / samples;
            contrast = Math.sqrt(Math.max(0, squares / samples - mean * mean));
            border /= borderCount;

            int minR = rows, minC = cols, maxR = -1, maxC = -1;
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    if (Math.abs(lum[r][c] - border) > 32) {
                        content++;
                        minR = Math.min(minR, r);
                        maxR = Math.max(maxR, r);
                        minC = Math.min(minC, c);
                        maxC = Math.max(maxC, c);
                    }
                }
            }
            if (content == 0) {
                return;
            }
            left = minC * step;
            top = minR * step;
            right = Math.min(width, (maxC + 1) * step);
            bottom = Math.min(height, (maxR + 1) * step);

            double steps = 0;
            int count = 0;
            for (int r = minR; r <= maxR; r++) {
                for (int c = minC; c <= maxC; c++) {
                    if (c + 1 < cols) {
                        steps += Math.abs(lum[r][c + 1] - lum[r][c]);
                        count++;
                    }
                    if (r + 1 < rows) {
                        steps += Math.abs(lum[r + 1][c] - lum[r][c]);
                        count++;
                    }
                }
            }
            sharpness = count == 0 ? 0 : steps / count;
        }

        /** Fewer than 2 % of the samples stand out from the background. */
        boolean blank() {
            return content < samples * 0.02;
        }

        boolean dark() {
            return mean < 40;
        }

        boolean blurred() {
            return contrast < 20 || sharpness < 3;
        }

        /**
         * Where the content box's centre sits when it is more than 15 % of the frame away from
         * the centre: 0 left, 1 top, 2 right, 3 bottom; -1 when centred.
         */
        int offCentre() {
            double dx = (left + right) / 2.0 / width - 0.5;
            double dy = (top + bottom) / 2.0 / height - 0.5;
            if (Math.max(Math.abs(dx), Math.abs(dy)) <= 0.15) {
                return -1;
            }
            if (Math.abs(dx) >= Math.abs(dy)) {
                return dx < 0 ? 0 : 2;
            }
            return dy < 0 ? 1 : 3;
        }

        /**
         * The content box's coarse layout: the mean luminance of each of its 4 x 4 cells less the
         * mean of the whole box, so that the same card reads alike in other light.
         */
        int[] layout() {
            int[] sums = new int[16];
            int[] counts = new int[16];
            int r0 = top / step, r1 = Math.min(lum.length, (bottom + step - 1) / step);
            int c0 = left / step, c1 = Math.min(lum[0].length, (right + step - 1) / step);
            long total = 0;
            for (int r = r0; r < r1; r++) {
                for (int c = c0; c < c1; c++) {
                    int cell = (r - r0) * 4 / (r1 - r0) * 4 + (c - c0) * 4 / (c1 - c0);
                    sums[cell] += lum[r][c];
                    counts[cell]++;
                    total += lum[r][c];
                }
            }
            int boxMean = (int) (total / Math.max(1, (r1 - r0) * (c1 - c0)));
            int[] cells = new int[16];
            for (int i = 0; i < 16; i++) {
                cells[i] = counts[i] == 0 ? 0 : sums[i] / counts[i] - boxMean;
            }
            return cells;
        }

        /** Larger side of the content box as a share of the frame's side. */
        double fill() {
            return Math.max((double) (right - left) / width, (double) (bottom - top) / height);
        }
    }
}
