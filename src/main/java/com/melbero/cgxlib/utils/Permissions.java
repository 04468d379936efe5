/*
 * Tracks runtime permissions in three lists of name and flag pairs. The constructor puts already
 * granted entries in permissionsAllowed_ and the rest in permissions_, which hold the pending
 * ones. SetupPermissions requests the pending entries, and CheckPermissions, fed with the
 * activity's permission result, moves each answered entry to the allowed list, or to the denied
 * list once the system will no longer show a rationale. Agreed and the query methods read these
 * lists, and below API level 23 the request-side methods report every permission as granted.
 */
package com.melbero.cgxlib.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Pair;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class Permissions {
    public Activity activity_ = null;
    public List<Pair<String, Boolean>> permissions_ = null;
    public List<Pair<String, Boolean>> permissionsAllowed_ = null;
    public List<Pair<String, Boolean>> permissionsDenied_ = null;


    /**
     * Each desired pair is checked once here, so its place in the lists reflects the grant state
     * at construction.
     */
    public Permissions(Activity activity, ArrayList<Pair<String, Boolean>> desired) {
        activity_ = activity;

        permissions_ = new ArrayList<>();
        permissionsAllowed_ = new ArrayList<>();
        permissionsDenied_ = new ArrayList<>();
        for (Pair<String, Boolean> permission : desired) {
            if (ContextCompat.checkSelfPermission(activity_, permission.first) == PackageManager.PERMISSION_GRANTED) {
                permissionsAllowed_.add(permission);
            } else {
                permissions_.add(permission);
            }
        }
    }


    /**
     * Scanning from the end lets remove(loop) run without skipping entries, and every entry with
     * the name is removed. The returned pair is the matching one nearest the front, or null if
     * none matches.
     */
    private Pair<String, Boolean> RemoveFromPermissions(String permissionName) {
        Pair<String, Boolean> rc = null;
        for (int loop = permissions_.size() - 1; loop >= 0; loop--) {
            if (permissions_.get(loop).first.compareTo(permissionName) == 0) {
                rc = permissions_.get(loop);
                permissions_.remove(loop);
            }
        }
        return rc;
    }

    /**
     * @param strict boolean
     * @return boolean
     */
    public boolean Agreed(boolean strict) {
        // Strict mode fails only when a pending or denied entry has its flag set; non-strict mode
        // needs both lists empty. A denied entry flagged false passes strict mode but fails
        // non-strict mode.
        boolean rc = false;
        if (strict) {
            rc = true;
            for (Pair<String, Boolean> perm : permissions_)
                rc &= !perm.second;
            // A flagged pending entry already decides the result, so the denied list is not
            // checked.
            if (!rc)
                return false;
            for (Pair<String, Boolean> perm : permissionsDenied_)
                rc &= !perm.second;
        } else {
            if (permissions_.isEmpty() && permissionsDenied_.isEmpty())
                rc = true;
        }

        return rc;
    }

    /**
     * @param permissions String[]
     * @param grantResults int[]
     */
    public void CheckPermissions(String permissions[], int grantResults[]) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        for (int loop = 0; loop < permissions.length; loop++) {
            String permission = permissions[loop];
            // grantResults is read by the same index as permissions, so the two arrays must be the
            // same length and in the same order.
            if (grantResults[loop] == PackageManager.PERMISSION_GRANTED) {
                Pair<String, Boolean> hold = RemoveFromPermissions(permission);
                permissionsAllowed_.add(hold);
            } else {
                // A refused permission for which a rationale can still be shown stays pending and
                // is asked for again on the next SetupPermissions.
                if (!activity_.shouldShowRequestPermissionRationale(permission)) {
                    // the "never ask again" box was checked
                    Pair<String, Boolean> hold = RemoveFromPermissions(permission);
                    permissionsDenied_.add(hold);
                }
            }
        }
    }

    /**
     * @return boolean
     */
    public boolean IsAskingUser() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;
        // True while any entry still waits for an answer, such as right after SetupPermissions
        // sends a request.
        return !permissions_.isEmpty();
    }

    /**
     * @param permissionName String
     * @return boolean
     */
    public boolean IsPermissionGranted(String permissionName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        // Only entries moved to the allowed list count, so a pending or denied name returns false.
        for (Pair<String, Boolean> perm : permissionsAllowed_) {
            if (perm.first.compareTo(permissionName) == 0)
                return true;
        }
        return false;
    }

    /**
     * @return boolean
     */
    public boolean SetupPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        if (!permissions_.isEmpty()) {
            List<String> requests = new ArrayList<>();
            for (Pair<String, Boolean> perm : permissions_)  {
                requests.add(perm.first);
            }
            // The answer arrives later through the activity's permission callback, which should
            // pass its arrays to CheckPermissions, so the return value below is false whenever a
            // request was just sent.
            activity_.requestPermissions(requests.toArray(new String[requests.size()]), 1);
        }
        return permissions_.isEmpty();
    }
}
