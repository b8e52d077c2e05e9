/*
 * Loads settings from a private preferences file whose name is passed to the constructor. The name
 * is kept in a static field, so SETTINGS() returns the name given to the most recent instance.
 * setFirstUse must be called before init. init opens the file and runs innerInit. It then writes
 * the defaults once, when the first-use flag is absent, and runs update, which reads the values
 * through innerUpdate and lets adjustPref correct them.
 */
package com.brivirel.incalib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

/**
 * Settings kept in one preferences file. The first init writes the defaults into it.
 */
public abstract class AbsSettingsBase
{
    private static String mSettingsName;
    private String mFirstUseKey;
    protected Resources res;
    protected SharedPreferences spref;

    public AbsSettingsBase(Context context, String prefsName)
    {
        mSettingsName = prefsName;
    }

    /**
     * The name of the preferences file the settings are kept in.
     */
    public static String SETTINGS()
    {
        return mSettingsName;
    }

    public void setFirstUse(String key)
    {
        mFirstUseKey = key;
    }

    public void init(Context context)
    {
        res = context.getResources();
        spref = context.getSharedPreferences(mSettingsName, Context.MODE_PRIVATE);
        innerInit();
        // A missing flag reads as false, so the defaults are written only on the first init, and
        // they go in the same commit as the flag.
        if (!spref.getBoolean(mFirstUseKey, false)) {
            SharedPreferences.Editor e = spref.edit();
            writedefaults(e);
            e.putBoolean(mFirstUseKey, true);
            e.commit();
        }
        update();
    }

    public void update()
    {
        innerUpdate();
        adjustPref();
    }

    protected abstract void innerInit();
    protected abstract void innerUpdate();
    protected abstract void adjustPref();
    protected abstract void writedefaults(SharedPreferences.Editor e);
}
