/*
 * Activity holding only a log tag; it adds no behavior of its own.
 */
package ru.pelrevel.full.hfpager;

import android.app.Activity;

public class RegActivity extends Activity {
    public static final String LOGTAG = "hfpagerRegActivity";
}
