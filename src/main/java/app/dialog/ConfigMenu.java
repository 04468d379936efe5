/*
 * Lets the chosen config menu receive its session, then be shown.
 */
package app.dialog;

import android.app.FragmentManager;

import com.melbero.cgxlib.CGXSession;

public interface ConfigMenu {
    void showDialog(FragmentManager fm, String tag);
    void setSession(CGXSession s);
}
