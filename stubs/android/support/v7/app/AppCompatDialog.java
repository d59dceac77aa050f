// Stand-in for the support-library class that ratingdialog 1.0.8 extends; that library is not
// served here and can't stand beside androidx, so this hands on to its androidx twin.
package android.support.v7.app;

import android.content.Context;

/**
 * Only the one-argument constructor exists here, unlike the support library's AppCompatDialog,
 * which also takes a theme id.
 */
public class AppCompatDialog extends androidx.appcompat.app.AppCompatDialog {
    public AppCompatDialog(Context context) {
        super(context);
    }
}
