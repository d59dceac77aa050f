// Stand-in for the permission library, which no registry here serves: the answer of Permissions.check.
package com.nabinbhandari.android.permissions;

import android.content.Context;

import java.util.ArrayList;

public abstract class PermissionHandler {
    public abstract void onGranted();

    /**
     * Abstract here, while the library gives onDenied a default body.
     */
    public abstract void onDenied(Context context, ArrayList<String> deniedPermissions);
}
