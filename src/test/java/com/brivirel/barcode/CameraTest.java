/*
 * Tests BarcodeActivity's camera modes through shadow cameras. In picture mode the shadow camera
 * returns a prepared JPEG. In preview mode a test pushes an NV21 frame through the preview
 * callback of the camera that is currently previewing. Each code found is looked up at the local
 * product server from KioskTestBase, and the assertions read the alert that the answer fills.
 * Other tests cover a blank picture, a denied camera permission, a permission granted late, and a
 * device that has only a back camera.
 */
package com.brivirel.barcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

public class CameraTest extends KioskTestBase
{
    @Test
    public void pictureModeLooksUpTheCodeInThePicture() throws Exception
    {
        // The picture is set before start, so the first capture already returns it.
        ShadowPictureCamera.picture = jpeg(barcode("5901234123457", BarcodeFormat.EAN_13));
        BarcodeActivity activity = start(MODE_PICTURE, startServer());

        assertTrue(alertShows(5000));
        // The server's reply is "Product <code>\r\nPrice 1.00" plus a blank line; the alert shows
        // the two lines without the blank one.
        assertEquals("Product 5901234123457\r\nPrice 1.00", alertText());
        assertNotNull(((ImageView) activity.findViewById(R.id.imageView)).getDrawable());
        // When the alert closes, the camera takes pictures again.
        View alert = activity.findViewById(R.id.alert);
        // Once the alert hides by itself, the camera captures the same picture again, so a second
        // alert follows.
        assertTrue(Host.idleUntil(() -> alert.getVisibility() != View.VISIBLE, 7000));
        assertTrue(alertShows(3000));
    }

    @Test
    public void previewModeLooksUpTheCodeInAFrame() throws Exception
    {
        start(MODE_PREVIEW, startServer());
        // previewing stays null until the shadow camera starts a preview, so a frame can be pushed
        // only after this.
        assertTrue(Host.idleUntil(() -> ShadowPictureCamera.previewing != null, 3000));

        ShadowCamera camera = Shadow.extract(ShadowPictureCamera.previewing);
        // The frame is the 320x240 barcode image converted to NV21, the size of the first preview
        // size.
        camera.invokePreviewCallback(ShadowNv21YuvImage.nv21(barcode("shelf 12", BarcodeFormat.QR_CODE)));
        assertTrue(alertShows(5000));
        assertEquals("Product shelf 12\r\nPrice 1.00", alertText());

        // A pause while the alert shows ends it; after the resume new frames are read again.
        controller.pause().resume();
        assertTrue(Host.idleUntil(() -> ShadowPictureCamera.previewing != null, 3000));
        // After the resume the previewing camera may be a different object, so its shadow is
        // extracted again.
        camera = Shadow.extract(ShadowPictureCamera.previewing);
        camera.invokePreviewCallback(ShadowNv21YuvImage.nv21(barcode("shelf 13", BarcodeFormat.QR_CODE)));
        // Waiting for the new text rather than for visibility proves the second frame, not the
        // first, produced this alert.
        assertTrue(Host.idleUntil(() -> alertText().equals("Product shelf 13\r\nPrice 1.00"), 5000));
    }

    @Test
    public void aPictureWithoutABarcodeShowsNoAlert() throws Exception
    {
        Bitmap blank = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        ShadowPictureCamera.picture = jpeg(blank);
        start(MODE_PICTURE, startServer());

        // When no code is found in the picture, no alert appears within two seconds.
        assertFalse(alertShows(2000));
    }

    @Test
    public void aDeniedCameraPermissionFinishesTheActivity() throws Exception
    {
        // With CAMERA denied before start, the activity has to request it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        BarcodeActivity activity = start(MODE_PICTURE, startServer());
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(Host.idleUntil(() -> shadow.getLastRequestedPermission() != null, 3000));
        // The request uses the fragment's request code and asks only for CAMERA, the permission
        // that was denied.
        assertEquals(MainFragment.MY_PERMISSIONS_CAMERA_INTERNET, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadow.getLastRequestedPermission().requestedPermissions);

        // The permission dialog pauses the activity; its answer comes before the activity resumes.
        controller.pause();
        activity.onRequestPermissionsResult(MainFragment.MY_PERMISSIONS_CAMERA_INTERNET,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        controller.resume();
        // The denial finishes the activity and shows the toast checked below.
        assertTrue(Host.idleUntil(activity::isFinishing, 3000));
        assertEquals("Can't continue without permission to use camera or internet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pictureModeCapturesOnceThePermissionIsGranted() throws Exception
    {
        // The first ticks find no camera open while the permission is being requested.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ShadowPictureCamera.picture = jpeg(barcode("5901234123457", BarcodeFormat.EAN_13));
        BarcodeActivity activity = start(MODE_PICTURE, startServer());
        assertTrue(Host.idleUntil(() -> shadowOf(activity).getLastRequestedPermission() != null, 3000));

        // No permission result is delivered; the alert shows that later ticks open the camera and
        // capture once the grant is in place.
        Host.grantPermissions();
        assertTrue(alertShows(5000));
    }

    @Test
    public void noFrontCameraFinishesTheActivity()
    {
        // This drops the front camera added in giveDevice, leaving only a back camera.
        ShadowCamera.clearCameraInfo();
        Host.giveCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        // No server is started, since the activity is already finishing when setup returns, as the
        // next assertion checks without idling.
        BarcodeActivity activity = start(MODE_PICTURE, 9100);

        assertTrue(activity.isFinishing());
        assertTrue(ShadowToast.showedToast("No front facing camera found."));
    }
}
