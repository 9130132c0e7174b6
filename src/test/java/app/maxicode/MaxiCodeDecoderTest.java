/*
 * Checks that MaxiCodeDecoder reads a MaxiCode drawn with Okapi Barcode into a 340x340 white
 * image. The image is passed through ZXing's RGB luminance source and HybridBinarizer, as a camera
 * frame would be, and decoding succeeds only when the PURE_BARCODE hint is given. Both the
 * unhinted case and a blank image end in NotFoundException.
 */
package app.maxicode;

import static org.junit.Assert.assertEquals;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;

import uk.org.okapibarcode.backend.MaxiCode;
import uk.org.okapibarcode.graphics.Color;
import uk.org.okapibarcode.output.Java2DRenderer;

/**
 * MaxiCodeDecoder reads pure MaxiCode images that Okapi Barcode draws, and only with the
 * PURE_BARCODE hint.
 */
public class MaxiCodeDecoderTest {

    /**
     * Expected decode result; the round trip must return this text unchanged.
     */
    private static final String TEXT = "IDG policy 2024: MaxiCode";

    /**
     * Hint map holding only PURE_BARCODE; an EnumMap because ZXing looks hints up by
     * DecodeHintType.
     */
    private static final Map<DecodeHintType, Object> PURE = new EnumMap<>(DecodeHintType.class);

    static {
        PURE.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
    }

    /** Draws the text (none: a blank image) as a mode 4 MaxiCode, 4 pixels a unit, with a white border. */
    private static BinaryBitmap image(String text) {
        // The 20-pixel offset set below leaves a white margin around the symbol inside this
        // 340-pixel square.
        BufferedImage image = new BufferedImage(340, 340, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        if (text != null) {
            MaxiCode code = new MaxiCode();
            code.setMode(4);
            code.setContent(text);
            g.translate(20, 20);
            new Java2DRenderer(g, 4, Color.WHITE, Color.BLACK).render(code);
        }
        g.dispose();
        // Reads the pixels row by row (scan width equal to the image width), the layout
        // RGBLuminanceSource expects.
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        return new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)));
    }

    @Test
    public void readsThePureImageWithThePureBarcodeHint() throws Exception {
        Result result = new MaxiCodeDecoder().decode(image(TEXT), PURE);
        assertEquals(TEXT, result.getText());
        assertEquals(BarcodeFormat.MAXICODE, result.getBarcodeFormat());
    }

    @Test(expected = NotFoundException.class)
    public void withoutTheHintReportsNotFound() throws Exception {
        // Same image without the hint: the decoder does not search for the symbol, so it reports
        // NotFoundException.
        new MaxiCodeDecoder().decode(image(TEXT));
    }

    @Test(expected = NotFoundException.class)
    public void blankImageReportsNotFound() throws Exception {
        // A null text skips drawing, so only white pixels reach the decoder.
        new MaxiCodeDecoder().decode(image(null), PURE);
    }
}
