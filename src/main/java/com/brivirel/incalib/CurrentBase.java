package com.brivirel.incalib;

import android.content.Context;

/**
 * Base of the state the host activity keeps for the current session.
 */
public class CurrentBase
{
    public CurrentBase(Context context)
    {
    }
}
