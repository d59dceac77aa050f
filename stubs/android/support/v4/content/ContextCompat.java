// Stand-in for the support-library class that ratingdialog 1.0.8 calls; that library is not served
// here and can't stand beside androidx, so this hands on to its androidx twin.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    public static int getColor(Context context, int id) {
        return androidx.core.content.ContextCompat.getColor(context, id);
    }
}
