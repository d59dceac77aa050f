/*
 * Records which status files have been seen, as boolean flags in the private "viewed" preferences
 * keyed by absolute path; commit writes each flag synchronously before view returns.
 */
package pririzo.statussaver;

import android.content.Context;

import java.io.File;

public class Viewed {

    public static final String NAME = "viewed";
    private Context context;

    public Viewed(Context context){
        this.context = context;
    }

    public void view(final File file){
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(file.getAbsolutePath(), true)
                .commit();
    }

    public boolean isViewed(final File file){
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
                .getBoolean(file.getAbsolutePath(), false);
    }
}
