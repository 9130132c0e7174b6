package app.maxicode;

import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.maxicode.decoder.Decoder;

/**
 * This implementation can decode a MaxiCode from a pure barcode image.
 */
public final class MaxiCodeDecoder implements Reader {

  /**
   * One shared empty array serves every result, since this reader reports no result points.
   */
  private static final ResultPoint[] EMPTY_POINTS = new ResultPoint[0];

  private final Decoder decoder = new Decoder();

  /**
   * Decodes a MaxiCode in an image without hints. Since only pure barcode images are supported
   * and that needs the PURE_BARCODE hint, this always reports not found.
   *
   * @return the decoded result
   */
  @Override
  public Result decode(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException {
    return decode(image, null);
  }

  /**
   * Decodes a MaxiCode in an image.
   *
   * @return the decoded result
   */
  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHintType,?> hints)
      throws NotFoundException, ChecksumException, FormatException {
    // Only pure barcode images are supported
    if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
      BitMatrix bits = sampleBits(image.getBlackMatrix());
      DecoderResult decoderResult = decoder.decode(bits, hints);
      Result result = new Result(
          decoderResult.getText(),
          decoderResult.getRawBytes(),
          EMPTY_POINTS,
          BarcodeFormat.MAXICODE);
      String ecLevel = decoderResult.getECLevel();
      if (ecLevel != null) {
        result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
      }
      return result;
    }
    // Without the PURE_BARCODE hint this reader always reports not found, even if the image holds
    // a MaxiCode.
    throw NotFoundException.getNotFoundInstance();
  }

  @Override
  public void reset() {
    // do nothing
  }

  /**
   * This method reads the 30x33 grid of a code from a "pure" image -- that is, pure monochrome image
   * which contains only an unrotated, unskewed, image of a code, with some white border
   * around it.
   *
   * @throws NotFoundException if no MaxiCode can be found
   */
  private static BitMatrix sampleBits(BitMatrix image) throws NotFoundException {

    int height = 33;
    int width = 30;
    BitMatrix bits = new BitMatrix(width, height);
    int[] enclosingRectangle = image.getEnclosingRectangle();
    // A null rectangle means the image has no black pixel, so there is nothing to sample.
    if (enclosingRectangle == null) {
      throw NotFoundException.getNotFoundInstance();
    }
    int left = enclosingRectangle[0];
    int top = enclosingRectangle[1];
    int encWidth = enclosingRectangle[2];
    int encHeight = enclosingRectangle[3];

    // Now just read off the bits
    for (int y = 0; y < height; y++) {
      // Samples the vertical centre of each of the 33 rows; e.g. encHeight 330 gives row 0 at top
      // + (0 + 165) / 33 = top + 5.
      int iy = top + ((y * encHeight + encHeight / 2) / height);
      for (int x = 0; x < width; x++) {
        // Odd rows are shifted right by half a column to follow the hexagonal layout; e.g.
        // encWidth 300, x 0 reads left + 5 on even rows and left + 10 on odd rows.
        int ix = left + ((x * encWidth + encWidth / 2 + (y & 0x01) * encWidth / 2) / width);
        if (image.get(ix, iy)) {
          bits.set(x, y);
        }
      }
    }
    return bits;
  }

}
