/*
 * Extends the library host callbacks with action bar toggling and a permission-refusal query.
 */
package com.brivirel.barcode;

import com.brivirel.incalib.CurrentBase;
import com.brivirel.incalib.MinimumWebHostCallbacks;

interface Callbacks extends MinimumWebHostCallbacks<CurrentBase,Settings>
{
    void ActionBarShow(boolean visible);
    boolean DeniedPermission();
}
