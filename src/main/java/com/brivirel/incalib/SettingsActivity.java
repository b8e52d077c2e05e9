package com.brivirel.incalib;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Preference screen started by iFunc.ShowSettings. It edits the preferences file named in the
 * intent, so the changes land where the settings read them.
 */
public class SettingsActivity extends PreferenceActivity
{
    public static final String EXTRA_TITLE = "com.brivirel.incalib.title";
    public static final String EXTRA_PREFS_NAME = "com.brivirel.incalib.prefsName";
    public static final String EXTRA_PREFS_XML = "com.brivirel.incalib.prefsXml";

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setTitle(intent.getStringExtra(EXTRA_TITLE));
        getPreferenceManager().setSharedPreferencesName(intent.getStringExtra(EXTRA_PREFS_NAME));
        addPreferencesFromResource(intent.getIntExtra(EXTRA_PREFS_XML, 0));
    }
}
