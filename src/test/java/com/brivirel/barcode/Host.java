package com.brivirel.barcode;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, for the launcher and the tests: the device's camera, the
 * user's answers to the permission requests and settings, and time passing on the main looper.
 */
final class Host
{
    private Host()
    {
    }

    static void giveCamera(int facing)
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(0, info);
    }

    static void grantPermissions()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.INTERNET);
    }

    /** Sets the settings as the user would on the settings screen, before the app starts. */
    static void useSettings(String server, int port, String imagesServer, int mode)
    {
        Application app = RuntimeEnvironment.getApplication();
        Settings settings = Settings.getInstance(app);
        app.getSharedPreferences(Settings.SETTINGS(), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.pref_key_server), server)
                .putString(app.getString(R.string.pref_key_port), Integer.toString(port))
                .putString(app.getString(R.string.pref_key_images), imagesServer)
                .putString(app.getString(R.string.pref_key_mode), Integer.toString(mode))
                .commit();
        settings.update();
    }

    /** Types the text into the field as a keyboard-wedge barcode reader types it. */
    static void type(EditText field, String text) throws InterruptedException
    {
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
            Thread.sleep(30);
        }
    }

    /** Runs the main looper until the condition holds or the time is up; tells whether it holds. */
    static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }
}
