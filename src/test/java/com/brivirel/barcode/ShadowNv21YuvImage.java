/*
 * Gives Robolectric's YuvImage a working compressToJpeg for NV21 data by turning the bytes into
 * ARGB pixels and letting Bitmap.compress write the JPEG, and provides nv21 for the reverse
 * direction, so tests can build frames from bitmaps. Both loops use the NV21 layout: a full-size
 * luma plane, then one interleaved V,U byte pair for each 2×2 block of pixels.
 */
package com.brivirel.barcode;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Robolectric's YuvImage writes no JPEG (its native part is missing). This stands in for that part
 * for NV21 images: NV21 to ARGB, then Bitmap.compress.
 */
@Implements(YuvImage.class)
public class ShadowNv21YuvImage
{
    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream)
    {
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] yuv = image.getYuvData();
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Masking with 0xff turns the signed byte into 0..255.
                int lum = yuv[y * width + x] & 0xff;
                // Chroma starts after width*height luma bytes, and each chroma row of width bytes
                // serves two pixel rows; x & ~1 picks the pair's first byte. For width 4, height 2
                // and pixel (3,1): 8 + 0*4 + 2 = 10.
                int uv = width * height + (y / 2) * width + (x & ~1);
                // V comes before U in each pair, and subtracting 128 centres both on zero.
                int v = (yuv[uv] & 0xff) - 128;
                int u = (yuv[uv + 1] & 0xff) - 128;
                // Each channel is clamped to 0..255 and packed under opaque alpha; with lum 100
                // and u = v = 0 the pixel is 0xff646464.
                argb[y * width + x] = 0xff000000 | clamp(lum + 1.402 * v) << 16
                        | clamp(lum - 0.344 * u - 0.714 * v) << 8 | clamp(lum + 1.772 * u);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        // Only the requested rectangle is cropped out and compressed.
        bitmap = Bitmap.createBitmap(bitmap, rectangle.left, rectangle.top, rectangle.width(), rectangle.height());
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(double value)
    {
        // Clamping happens before the cast truncates, so 255.9 gives 255 and -3 gives 0.
        return (int) Math.max(0, Math.min(255, value));
    }

    /** The NV21 bytes of a bitmap of even width and height, as a camera's preview frame holds them. */
    static byte[] nv21(Bitmap bitmap)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        // Width*height luma bytes plus half as many chroma bytes; odd sizes would leave the last
        // row or column without a pair.
        byte[] yuv = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                yuv[y * width + x] = (byte) clamp(0.299 * r + 0.587 * g + 0.114 * b);
                // Chroma is taken from the top-left pixel of each 2×2 block, not averaged.
                if (y % 2 == 0 && x % 2 == 0) {
                    int uv = width * height + (y / 2) * width + x;
                    yuv[uv] = (byte) clamp(0.5 * r - 0.419 * g - 0.081 * b + 128);
                    yuv[uv + 1] = (byte) clamp(-0.169 * r - 0.331 * g + 0.5 * b + 128);
                }
            }
        }
        return yuv;
    }
}
