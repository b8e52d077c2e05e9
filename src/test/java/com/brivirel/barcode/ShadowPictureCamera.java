package com.brivirel.barcode;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device's camera under Robolectric: takePicture delivers the chosen picture (Robolectric's own
 * camera delivers an empty one), and the camera that preview frames go to is kept.
 */
@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera
{
    /** The JPEG or PNG bytes the next pictures show; null for an empty picture. */
    static volatile byte[] picture;
    /** The camera whose preview callback is set, or null. */
    static volatile Camera previewing;

    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg)
    {
        byte[] bytes = picture;
        if (bytes == null) {
            super.takePicture(shutter, raw, jpeg);
        } else {
            jpeg.onPictureTaken(bytes, camera);
        }
    }

    @Implementation
    @Override
    protected void setPreviewCallback(Camera.PreviewCallback callback)
    {
        super.setPreviewCallback(callback);
        previewing = callback == null ? null : camera;
    }
}
