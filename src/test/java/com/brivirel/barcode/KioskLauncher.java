package com.brivirel.barcode;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts BarcodeActivity under Robolectric, the Android host here, and plays the device's part:
 * a front camera, CAMERA and INTERNET granted, the settings pointed at the product server, then
 * each item scanned in turn, printing what the alert shows.
 *
 *   [--mode reader|picture|preview] [--server HOST] [--port N] [--images HOST:PORT] ITEM...
 *
 * In reader mode an item is typed into the input field as a keyboard-wedge scanner types it; in
 * picture and preview mode an item is the path of a PNG or JPEG the camera sees.
 */
public class KioskLauncher
{
    public static void main(String[] args)
    {
        // Robolectric runs the session in its own class loader: the arguments go through a property.
        System.setProperty("kiosk.args", String.join("\n", args));
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = {ShadowPictureCamera.class, ShadowNv21YuvImage.class})
    public static class Session
    {
        @Test
        public void run() throws Exception
        {
            String mode = "reader", server = "localhost", images = "localhost:8080";
            int port = 9100;
            List<String> items = new ArrayList<>();
            String[] args = System.getProperty("kiosk.args").split("\n");
            for (int i = 0; i < args.length; i++) {
                switch (args[i]) {
                    case "--mode": mode = args[++i]; break;
                    case "--server": server = args[++i]; break;
                    case "--port": port = Integer.parseInt(args[++i]); break;
                    case "--images": images = args[++i]; break;
                    case "": break;
                    default: items.add(args[i]);
                }
            }

            Host.giveCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
            Host.grantPermissions();
            Host.useSettings(server, port, images, List.of("picture", "preview", "reader").indexOf(mode));
            BarcodeActivity activity = Robolectric.buildActivity(BarcodeActivity.class).setup().get();
            WebView webView = activity.findViewById(R.id.webView1);
            System.out.println("Page: " + shadowOf(webView).getLastLoadedUrl());

            View alert = activity.findViewById(R.id.alert);
            TextView alertSimple = activity.findViewById(R.id.alertSimple);
            for (String item : items) {
                if (mode.equals("reader")) {
                    Host.type(activity.findViewById(R.id.input), item);
                } else if (mode.equals("picture")) {
                    ShadowPictureCamera.picture = Files.readAllBytes(Path.of(item));
                } else {
                    Host.idleUntil(() -> ShadowPictureCamera.previewing != null, 3000);
                    Camera camera = ShadowPictureCamera.previewing;
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    Bitmap picture = BitmapFactory.decodeFile(item);
                    ((ShadowCamera) Shadow.extract(camera)).invokePreviewCallback(
                            ShadowNv21YuvImage.nv21(Bitmap.createScaledBitmap(picture, size.width, size.height, true)));
                }
                boolean shown = Host.idleUntil(() -> alert.getVisibility() == View.VISIBLE, 5000);
                ShadowPictureCamera.picture = null;
                System.out.println(item + ": " + (shown ? alertSimple.getText().toString().replace("\r\n", " / ") : "no alert showed"));
                // The alert hides by itself; the next item waits for that.
                Host.idleUntil(() -> alert.getVisibility() != View.VISIBLE, 8000);
            }
        }
    }
}
