/*
 * Stand-in for Google Play services' com.google.android.gms.vision.barcode.BarcodeDetector, which
 * no public registry serves and which needs the Google Play services app on the device. It reads
 * the frame's pixels and hands the decoding to ZXing, limited to the formats it was built for.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public class BarcodeDetector
{
    private static final int[] FORMAT_BITS = {
            Barcode.CODE_128, Barcode.CODE_39, Barcode.CODE_93, Barcode.CODABAR, Barcode.DATA_MATRIX,
            Barcode.EAN_13, Barcode.EAN_8, Barcode.ITF, Barcode.QR_CODE, Barcode.UPC_A, Barcode.UPC_E,
            Barcode.PDF417, Barcode.AZTEC };
    private static final BarcodeFormat[] ZXING_FORMATS = {
            BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR,
            BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
            BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417,
            BarcodeFormat.AZTEC };

    private final MultiFormatReader mReader = new MultiFormatReader();

    private BarcodeDetector(int formats)
    {
        Set<BarcodeFormat> possible = EnumSet.noneOf(BarcodeFormat.class);
        for (int i = 0; i < FORMAT_BITS.length; i++) {
            if (formats == Barcode.ALL_FORMATS || (formats & FORMAT_BITS[i]) != 0) {
                possible.add(ZXING_FORMATS[i]);
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        mReader.setHints(hints);
    }

    public boolean isOperational()
    {
        // Always true here, whereas the Play services detector reports false while its native
        // library is unavailable.
        return true;
    }

    /**
     * Returns the barcode found in the frame, keyed 0, or an empty array when there is none.
     */
    public synchronized SparseArray<Barcode> detect(Frame frame)
    {
        SparseArray<Barcode> found = new SparseArray<>();
        Bitmap bitmap = frame.getBitmap();
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            try {
                Result result = mReader.decodeWithState(
                        new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
                // Only one result and only its text are kept, whereas Play services can return
                // several barcodes with format, bounds and value format filled in.
                found.put(0, new Barcode(result.getText()));
            } catch (ReaderException e) {
                // No barcode of the chosen formats in this frame.
            }
        }
        return found;
    }

    /**
     * Does nothing here; the Play services detector frees its native resources in release.
     */
    public void release()
    {
    }

    public static class Builder
    {
        private int mFormats = Barcode.ALL_FORMATS;

        /**
         * The context is ignored.
         */
        public Builder(Context context)
        {
        }

        public Builder setBarcodeFormats(int formats)
        {
            mFormats = formats;
            return this;
        }

        public BarcodeDetector build()
        {
            return new BarcodeDetector(mFormats);
        }
    }
}
