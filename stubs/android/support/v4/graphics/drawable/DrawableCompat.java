// Stand-in for the support-library class that ratingdialog 1.0.8 calls; that library is not served
// here and can't stand beside androidx, so this hands on to its androidx twin.
package android.support.v4.graphics.drawable;

import android.graphics.drawable.Drawable;

public class DrawableCompat {
    public static void setTint(Drawable drawable, int tint) {
        androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, tint);
    }
}
