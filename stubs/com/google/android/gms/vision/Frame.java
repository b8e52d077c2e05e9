/*
 * Stand-in for Google Play services' com.google.android.gms.vision.Frame, which no public registry
 * serves: only the members this app calls. A frame holds the bitmap the detector reads.
 */
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame
{
    private Bitmap mBitmap;

    private Frame()
    {
    }

    public Bitmap getBitmap()
    {
        return mBitmap;
    }

    public static class Builder
    {
        private final Frame mFrame = new Frame();

        public Builder setBitmap(Bitmap bitmap)
        {
            mFrame.mBitmap = bitmap;
            return this;
        }

        public Frame build()
        {
            return mFrame;
        }
    }
}
