package com.fenlarex.android.androidpaper;

import android.app.Activity;

/**
 * The reader's list of titles. The reader's own screens lie outside this code.
 */
public class TitlesListActivity extends Activity {
}
