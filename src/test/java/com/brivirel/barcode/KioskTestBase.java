/*
 * Each test starts with giveDevice, which clears the Settings singleton and the camera shadow's
 * statics, then adds a front camera and grants the permissions. start writes the settings through
 * Host.useSettings and runs the activity through setup. startServer serves a loopback socket on a
 * free port from a daemon thread; stop pauses an activity that is still running and closes the
 * socket, which ends that thread. barcode and jpeg build the pictures the camera shadows return,
 * and alertShows and alertText read the alert.
 */
package com.brivirel.barcode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

/**
 * Starts BarcodeActivity as the device would, with a front camera, the permissions granted and a
 * product server on 127.0.0.1 that answers "Product <code>" and "Price 1.00".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPictureCamera.class, ShadowNv21YuvImage.class})
public abstract class KioskTestBase
{
    // These are the indices of picture, preview and reader in the mode setting, the same order
    // KioskLauncher uses.
    static final int MODE_PICTURE = 0, MODE_PREVIEW = 1, MODE_READER = 2;

    ServerSocket server;
    ActivityController<BarcodeActivity> controller;

    @Before
    public void giveDevice()
    {
        // The Settings singleton outlives the test's application; each test starts without it.
        ReflectionHelpers.setStaticField(Settings.class, "mInstance", null);
        // These shadow fields are static and would otherwise carry a picture or a camera over into
        // the next test.
        ShadowPictureCamera.picture = null;
        ShadowPictureCamera.previewing = null;
        Host.giveCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        Host.grantPermissions();
    }

    @After
    public void stop() throws Exception
    {
        // An activity that already finished, as in the denied-permission test, is left as it is.
        if (controller != null && !controller.get().isFinishing()) {
            controller.pause();
        }
        if (server != null) {
            // Closing makes accept throw; the loop then sees isClosed and the thread ends.
            server.close();
        }
    }

    int startServer() throws Exception
    {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    // The code is the first request line minus its first eight characters; a
                    // missing or shorter line throws, and the connection closes without an answer.
                    String code = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine().substring(8);
                    OutputStream out = s.getOutputStream();
                    out.write(("Product " + code + "\r\nPrice 1.00\r\n\r\n").getBytes(Charset.forName("ISO-8859-7")));
                } catch (Exception e) {
                    // closed
                }
            }
        });
        // As a daemon, the thread does not keep the JVM alive when a test leaves the server open.
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    BarcodeActivity start(int mode, int port)
    {
        Host.useSettings("127.0.0.1", port, "127.0.0.1:8080", mode);
        // setup takes the activity through create, start and resume, so its views and fragment
        // exist when this returns.
        controller = Robolectric.buildActivity(BarcodeActivity.class).setup();
        return controller.get();
    }

    boolean alertShows(long millis) throws InterruptedException
    {
        View alert = controller.get().findViewById(R.id.alert);
        return Host.idleUntil(() -> alert.getVisibility() == View.VISIBLE, millis);
    }

    /** A 320x240 picture of a barcode, the size of the camera's first preview size. */
    static Bitmap barcode(String contents, BarcodeFormat format) throws Exception
    {
        // The writer scales the code to fill 320x240, and each set bit of the matrix is a dark
        // module.
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, 320, 240);
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    static byte[] jpeg(Bitmap bitmap)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    String alertText()
    {
        return ((TextView) controller.get().findViewById(R.id.alertSimple)).getText().toString();
    }
}
