/*
 * Forwards a capture result, either read barcode text or camera picture bytes, to the fragment,
 * then raises a flag that callers poll with isOk and clear with reset.
 */
package com.brivirel.barcode;

import android.hardware.Camera;

class PhotoOrReaderHandler implements Camera.PictureCallback
{
    /**
     * Volatile, so a poll on another thread sees the set.
     */
    private volatile boolean ok = false;
    private final MainFragment mFragment;

    public PhotoOrReaderHandler(MainFragment fragment)
    {
        mFragment = fragment;
    }

    public void onReadBarcode(String barcode)
    {
        mFragment.GetReadText(barcode);
        ok = true;
    }

    @Override
    public void onPictureTaken(byte[] bytes, Camera camera)
    {
        mFragment.GetPicture(bytes);
        ok = true;
    }

    public void reset()
    {
        ok = false;
    }

    public boolean isOk()
    {
        return ok;
    }
}
