/*
 * Stand-in for the Qt host's QtActivity (Qt for Android bindings). The real one loads and runs the
 * native Qt launcher program; here it is a plain Activity so that MainActivity and MainActivityTv run.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
