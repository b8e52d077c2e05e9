/*
 * Tests the settings as both the user and the app see them. One test opens the settings screen
 * from the options menu, changes the mode and the images server there, and checks they are applied
 * on return. Another checks the defaults written at first use and the fallback for a bad port. The
 * last checks that the detector gets only the barcode formats the switches enable.
 */
package com.brivirel.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupMenu;

import com.brivirel.incalib.SettingsActivity;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class SettingsScreenTest extends KioskTestBase
{
    /**
     * Preference keys are string resources, so each key is read by its id.
     */
    private String key(int id)
    {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @SuppressWarnings("deprecation")
    @Test
    public void aChangeOnTheSettingsScreenIsAppliedOnReturn() throws Exception
    {
        BarcodeActivity activity = start(MODE_PICTURE, 9100);
        // The PopupMenu only supplies a Menu instance for onCreateOptionsMenu to inflate into.
        Menu menu = new PopupMenu(activity, new View(activity)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.action_settings));

        // This is the intent built by ShowSettings, carrying the title, the file name and the
        // screen.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(R.xml.pref_inv, intent.getIntExtra(SettingsActivity.EXTRA_PREFS_XML, 0));
        // Built from that intent, the screen edits the same preferences file that Settings reads.
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        assertEquals("Settings", screen.get().getTitle().toString());
        ((ListPreference) screen.get().findPreference(key(R.string.pref_key_mode))).setValue("2");
        ((EditTextPreference) screen.get().findPreference(key(R.string.pref_key_images))).setText("localhost:8081");
        assertNotNull(screen.get().findPreference(key(R.string.pref_key_wifi)));
        screen.get().finish();
        // The changes are applied even with RESULT_CANCELED, so the activity reloads its settings
        // on any result for this request.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);

        WebView webView = activity.findViewById(R.id.webView1);
        assertEquals("http://localhost:8081/index.html", shadowOf(webView).getLastLoadedUrl());
        // Mode "2" is reader mode: the input field shows and the camera's image view is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.input).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageView).getVisibility());
    }

    @Test
    public void firstUseWritesTheDefaultsAndABadPortGoesBackToTheDefault()
    {
        Context app = RuntimeEnvironment.getApplication();
        Settings settings = Settings.getInstance(app);
        SharedPreferences prefs = app.getSharedPreferences(Settings.SETTINGS(), Context.MODE_PRIVATE);
        // First use has written port "9100"; the server defaults to localhost and the mode to 0,
        // picture.
        assertEquals("9100", prefs.getString(key(R.string.pref_key_port), null));
        assertEquals("localhost", settings.server);
        assertEquals(0, settings.mode);

        // For both "0" and "70000", update falls back to 9100 and writes "9100" back into the
        // file.
        for (String port : new String[]{"0", "70000"}) {
            prefs.edit().putString(key(R.string.pref_key_port), port).commit();
            settings.update();
            assertEquals(9100, settings.port);
            assertEquals("9100", prefs.getString(key(R.string.pref_key_port), null));
        }
    }

    @Test
    public void onlyTheChosenFormatsAreDetected() throws Exception
    {
        Context app = RuntimeEnvironment.getApplication();
        Settings.getInstance(app);
        // getInstance runs first, so the first-use defaults are already written; otherwise they
        // would overwrite these two switches.
        app.getSharedPreferences(Settings.SETTINGS(), Context.MODE_PRIVATE).edit()
                .putBoolean(key(R.string.pref_key_all), false).putBoolean(key(R.string.pref_key_qr), true).commit();
        BarcodeActivity activity = start(MODE_PICTURE, 9100);

        // The detector is read by reflection from the fragment in the container.
        BarcodeDetector detector = ReflectionHelpers.getField(
                activity.getFragmentManager().findFragmentById(R.id.container), "detector");
        Frame qr = new Frame.Builder().setBitmap(barcode("shelf 12", BarcodeFormat.QR_CODE)).build();
        Frame ean = new Frame.Builder().setBitmap(barcode("5901234123457", BarcodeFormat.EAN_13)).build();
        assertEquals("shelf 12", detector.detect(qr).valueAt(0).rawValue);
        // With only QR enabled, the EAN-13 picture yields no barcode.
        assertEquals(0, detector.detect(ean).size());
    }
}
