/*
 * Stand-in for Google Play services' com.google.android.gms.vision.barcode.Barcode, which no public
 * registry serves: the constants this app uses, at their published values, and the decoded text.
 */
package com.google.android.gms.vision.barcode;

public class Barcode
{
    // Barcode formats, one bit each; ALL_FORMATS (0) means every format.
    public static final int ALL_FORMATS = 0;
    public static final int CODE_128 = 1;
    public static final int CODE_39 = 2;
    public static final int CODE_93 = 4;
    public static final int CODABAR = 8;
    public static final int DATA_MATRIX = 16;
    public static final int EAN_13 = 32;
    public static final int EAN_8 = 64;
    public static final int ITF = 128;
    public static final int QR_CODE = 256;
    public static final int UPC_A = 512;
    public static final int UPC_E = 1024;
    public static final int PDF417 = 2048;
    public static final int AZTEC = 4096;

    // Value formats: what the decoded text holds.
    public static final int CONTACT_INFO = 1;
    public static final int EMAIL = 2;
    public static final int ISBN = 3;
    public static final int PHONE = 4;
    public static final int PRODUCT = 5;
    public static final int SMS = 6;
    public static final int TEXT = 7;
    public static final int URL = 8;
    public static final int WIFI = 9;
    public static final int GEO = 10;
    public static final int CALENDAR_EVENT = 11;
    public static final int DRIVER_LICENSE = 12;

    public String rawValue;

    public Barcode(String rawValue)
    {
        this.rawValue = rawValue;
    }
}
