/*
 * An activity that adds no code of its own to Activity.
 */
package com.veltebex.vphone.activity;

import android.app.Activity;

public class Act_CallIncoming extends Activity {
}
