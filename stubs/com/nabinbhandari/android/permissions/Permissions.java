// Stand-in for the permission library, which no registry here serves: it asks the system whether
// the app holds the permissions and answers at once, without a rationale or a request dialog.
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class Permissions {

    /**
     * Calls onGranted when every permission is granted, else onDenied with the missing ones.
     */
    public static void check(Context context, String[] permissions, String rationale, Options options,
                             PermissionHandler handler) {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            handler.onGranted();
        } else {
            handler.onDenied(context, denied);
        }
    }

    /**
     * Empty here, while the library's Options carries settings such as dialog titles; check never
     * reads it.
     */
    public static class Options {
    }
}
