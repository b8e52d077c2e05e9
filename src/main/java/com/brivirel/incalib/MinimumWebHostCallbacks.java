package com.brivirel.incalib;

/**
 * What a web host fragment needs from its activity.
 */
public interface MinimumWebHostCallbacks<C, S>
{
    S getSettings();
    String getUrl();
    C createCurrent();
    S createSettings();
}
