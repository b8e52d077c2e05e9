/*
 * Holds the app preferences as a single process-wide instance. Resource strings give each
 * preference key and its default, the base class's shared-preferences store supplies the current
 * values, and public fields expose them to the rest of the app. innerInit must load the keys and
 * defaults before innerUpdate, adjustPref or writedefaults run, because all three index the store
 * by those keys. Port, mode and resolution are stored as strings and parsed to ints on each
 * update. Every barcode-kind flag shares one default, while all has its own.
 */
package com.brivirel.barcode;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivirel.incalib.AbsSettingsBase;

public class Settings extends AbsSettingsBase
{
    private static final String SETTINGS_STR = "com.brivirel.barcode.settings";
    private static final String FIRST_USE = "com.brivirel.barcode.firstUse";
    private static Settings mInstance = null;

    private Settings(Context context)
    {
        super(context, SETTINGS_STR);
    }

    /**
     * Creates the instance on the first call only, keeping the application context so the instance
     * does not hold on to an activity. Later calls ignore their context argument and return the
     * same object. setFirstUse runs before init, and init receives the caller's context rather
     * than the application context.
     */
    public static Settings getInstance(Context context)
    {
        if (mInstance == null) {
            mInstance = new Settings(context.getApplicationContext());
            mInstance.setFirstUse(FIRST_USE);
            mInstance.init(context);
        }
        return mInstance;
    }

    /**
     * Keys and defaults read from resources by innerInit. The int defaults for port, mode and
     * resolution are turned into text whenever they are compared with or written to the store.
     */
    private String key_server, def_server;
    private String key_port; private int def_port;
    private String key_images, def_images;
    private String key_external; private boolean def_external;
    private String key_mode; private int def_mode;
    private String key_resolution; private int def_resolution;
    private String key_visible; private boolean def_visible;

    /**
     * Keys for the barcode-kind switches. all defaults to def_all, and every other kind defaults
     * to def_specific.
     */
    private String key_all;
    private String key_aztec;
    private String key_calendarevent;
    private String key_codabar;
    private String key_code128;
    private String key_code39;
    private String key_code93;
    private String key_contact;
    private String key_datamatrix;
    private String key_drvlic;
    private String key_ean13;
    private String key_ean8;
    private String key_email;
    private String key_geo;
    private String key_isbn;
    private String key_itf;
    private String key_pdf417;
    private String key_phone;
    private String key_product;
    private String key_qr;
    private String key_sms;
    private String key_text;
    private String key_upca;
    private String key_upce;
    private String key_url;
    private String key_wifi;
    private boolean def_all;
    private boolean def_specific;

    /**
     * Current values, refreshed by innerUpdate. adjustPref resets port to the resource default
     * whenever it falls outside 1..65535.
     */
    public String server;
    public int port, mode, resolution;
    public String imagesServer;
    public boolean external, visible;

    public boolean all;
    public boolean aztec;
    public boolean calendarevent;
    public boolean codabar;
    public boolean code128;
    public boolean code39;
    public boolean code93;
    public boolean contact;
    public boolean datamatrix;
    public boolean drvlic;
    public boolean ean13;
    public boolean ean8;
    public boolean email;
    public boolean geo;
    public boolean isbn;
    public boolean itf;
    public boolean pdf417;
    public boolean phone;
    public boolean product;
    public boolean qr;
    public boolean sms;
    public boolean text;
    public boolean upca;
    public boolean upce;
    public boolean url;
    public boolean wifi;

    @Override
    protected void innerInit()
    {
        // Each key is paired with its default, and innerUpdate and writedefaults both rely on
        // these pairs matching.
        key_server = res.getString(R.string.pref_key_server);
        def_server = res.getString(R.string.pref_default_server);

        key_port = res.getString(R.string.pref_key_port);
        def_port = res.getInteger(R.integer.pref_default_port);

        key_images = res.getString(R.string.pref_key_images);
        def_images = res.getString(R.string.pref_default_images);

        key_external = res.getString(R.string.pref_key_external_reader);
        def_external = res.getBoolean(R.bool.pref_default_external_reader);

        key_mode = res.getString(R.string.pref_key_mode);
        def_mode = res.getInteger(R.integer.pref_default_mode);

        key_resolution = res.getString(R.string.pref_key_resolution);
        def_resolution = res.getInteger(R.integer.pref_default_resolution);

        key_visible = res.getString(R.string.pref_key_visible);
        def_visible = res.getBoolean(R.bool.pref_default_visible);

        key_all = res.getString(R.string.pref_key_all);
        key_aztec = res.getString(R.string.pref_key_aztec);
        key_calendarevent = res.getString(R.string.pref_key_calendarevent);
        key_codabar = res.getString(R.string.pref_key_codabar);
        key_code128 = res.getString(R.string.pref_key_code128);
        key_code39 = res.getString(R.string.pref_key_code39);
        key_code93 = res.getString(R.string.pref_key_code93);
        key_contact = res.getString(R.string.pref_key_contact);
        key_datamatrix = res.getString(R.string.pref_key_datamatrix);
        key_drvlic = res.getString(R.string.pref_key_drvlic);
        key_ean13 = res.getString(R.string.pref_key_ean13);
        key_ean8 = res.getString(R.string.pref_key_ean8);
        key_email = res.getString(R.string.pref_key_email);
        key_geo = res.getString(R.string.pref_key_geo);
        key_isbn = res.getString(R.string.pref_key_isbn);
        key_itf = res.getString(R.string.pref_key_itf);
        key_pdf417 = res.getString(R.string.pref_key_pdf417);
        key_phone = res.getString(R.string.pref_key_phone);
        key_product = res.getString(R.string.pref_key_product);
        key_qr = res.getString(R.string.pref_key_qr);
        key_sms = res.getString(R.string.pref_key_sms);
        key_text = res.getString(R.string.pref_key_text);
        key_upca = res.getString(R.string.pref_key_upca);
        key_upce = res.getString(R.string.pref_key_upce);
        key_url = res.getString(R.string.pref_key_url);
        key_wifi = res.getString(R.string.pref_key_wifi);

        def_all = res.getBoolean(R.bool.pref_default_barcodes_all);
        def_specific = res.getBoolean(R.bool.pref_default_barcodes_specific);
    }

    @Override
    public void innerUpdate()
    {
        server = spref.getString(key_server,def_server);
        // Numbers are stored as strings, so the default is turned into text and the result parsed
        // back. If nothing is stored and the default were 8080, getString returns "8080" and
        // parseInt gives 8080. A stored non-numeric string makes parseInt throw
        // NumberFormatException.
        port = Integer.parseInt( spref.getString(key_port, Integer.valueOf(def_port).toString()) );
        imagesServer = spref.getString(key_images,def_images);
        external = spref.getBoolean(key_external,def_external);
        mode = Integer.parseInt( spref.getString(key_mode, Integer.valueOf(def_mode).toString()) );
        resolution = Integer.parseInt( spref.getString(key_resolution, Integer.valueOf(def_resolution).toString()) );
        visible = spref.getBoolean(key_visible,def_visible);

        // Every value falls back to its resource default when its key is absent from the store.
        all = spref.getBoolean(key_all,def_all);
        aztec = spref.getBoolean(key_aztec,def_specific);
        calendarevent = spref.getBoolean(key_calendarevent,def_specific);
        codabar = spref.getBoolean(key_codabar,def_specific);
        code128 = spref.getBoolean(key_code128,def_specific);
        code39 = spref.getBoolean(key_code39,def_specific);
        code93 = spref.getBoolean(key_code93,def_specific);
        contact = spref.getBoolean(key_contact,def_specific);
        datamatrix = spref.getBoolean(key_datamatrix,def_specific);
        drvlic = spref.getBoolean(key_drvlic,def_specific);
        ean13 = spref.getBoolean(key_ean13,def_specific);
        ean8 = spref.getBoolean(key_ean8,def_specific);
        email = spref.getBoolean(key_email,def_specific);
        geo = spref.getBoolean(key_geo,def_specific);
        isbn = spref.getBoolean(key_isbn,def_specific);
        itf = spref.getBoolean(key_itf,def_specific);
        pdf417 = spref.getBoolean(key_pdf417,def_specific);
        phone = spref.getBoolean(key_phone,def_specific);
        product = spref.getBoolean(key_product,def_specific);
        qr = spref.getBoolean(key_qr,def_specific);
        sms = spref.getBoolean(key_sms,def_specific);
        text = spref.getBoolean(key_text,def_specific);
        upca = spref.getBoolean(key_upca,def_specific);
        upce = spref.getBoolean(key_upce,def_specific);
        url = spref.getBoolean(key_url,def_specific);
        wifi = spref.getBoolean(key_wifi,def_specific);
    }

    @Override
    protected void adjustPref()
    {
        SharedPreferences.Editor e = null;
        // The editor is created lazily, so the store is written only when something changed. A
        // port of 0 or 70000 is replaced by the resource default and saved back as a string, while
        // 8080 leaves the store untouched. Only the port is checked here.
        if (port < 1 || port > 65535) {
            if (e == null) e = spref.edit();
            port = res.getInteger(R.integer.pref_default_port);
            e.putString(key_port, Integer.valueOf(port).toString());
        }
        // commit writes synchronously, so the corrected port is saved before the method returns.
        if (e != null) e.commit();
    }

    @Override
    protected void writedefaults(SharedPreferences.Editor e)
    {
        // Writes the same defaults innerUpdate falls back to, with numbers again as strings so
        // later getString reads match the stored type. It only fills the given editor and does not
        // commit it.
        e.putString(key_server,def_server);
        e.putString(key_port, Integer.valueOf(def_port).toString());
        e.putString(key_images,def_images);
        e.putBoolean(key_external,def_external);
        e.putString(key_mode, Integer.valueOf(def_mode).toString());
        e.putString(key_resolution, Integer.valueOf(def_resolution).toString());
        e.putBoolean(key_visible,def_visible);

        e.putBoolean(key_all,def_all);
        e.putBoolean(key_aztec,def_specific);
        e.putBoolean(key_calendarevent,def_specific);
        e.putBoolean(key_codabar,def_specific);
        e.putBoolean(key_code128,def_specific);
        e.putBoolean(key_code39,def_specific);
        e.putBoolean(key_code93,def_specific);
        e.putBoolean(key_contact,def_specific);
        e.putBoolean(key_datamatrix,def_specific);
        e.putBoolean(key_drvlic,def_specific);
        e.putBoolean(key_ean13,def_specific);
        e.putBoolean(key_ean8,def_specific);
        e.putBoolean(key_email,def_specific);
        e.putBoolean(key_geo,def_specific);
        e.putBoolean(key_isbn,def_specific);
        e.putBoolean(key_itf,def_specific);
        e.putBoolean(key_pdf417,def_specific);
        e.putBoolean(key_phone,def_specific);
        e.putBoolean(key_product,def_specific);
        e.putBoolean(key_qr,def_specific);
        e.putBoolean(key_sms,def_specific);
        e.putBoolean(key_text,def_specific);
        e.putBoolean(key_upca,def_specific);
        e.putBoolean(key_upce,def_specific);
        e.putBoolean(key_url,def_specific);
        e.putBoolean(key_wifi,def_specific);
    }
}
