/*
 * Test helpers for the other suites, plus a runnable test that starts MainActivity and prints each
 * tab's file names. host resets WorkManager and prepares the app, folder and jpeg create status
 * files, and idle and waitFor advance the main looper. grid, tile and shownFiles read a page's
 * RecyclerView back by tapping its tiles. Callers use host first, then create files, then build
 * the activity; shownFiles switches to the page itself.
 */
package pririzo.statussaver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;

import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts the app the way Android does, here under Robolectric, and prints what each tab shows:
 * mvn -q test -Dtest=StartApp -Dstatuses=DIR
 * The files of DIR are copied into WhatsApp/Media/.Statuses on the external storage first.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Does the host's part that Robolectric leaves out: starts the manifest's providers and grants
     * the storage permissions.
     */
    public static void host() throws Exception {
        // WorkManager keeps its instance in statics, which outlive one Robolectric application.
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            // Clearing both statics lets the initializer below build a fresh instance bound to
            // this test's application.
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Running the providers' onCreate sets up Picasso and WorkManager, as the manifest would
        // when the app launches.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Robolectric.setupContentProvider(WorkManagerInitializer.class);
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static File folder(String path) {
        // The path is relative to the external storage root. mkdirs leaves an existing folder
        // alone, so repeated calls return the same folder.
        File folder = new File(Environment.getExternalStorageDirectory(), path);
        folder.mkdirs();
        return folder;
    }

    public static void idle(long millis) {
        // Moves the paused main looper's clock forward by millis and runs whatever falls due; with
        // 0 it runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Idles the main looper until the condition holds, for work that other threads do.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds, each of 10 ms looper time and 10 ms real sleep, about five seconds of
        // wall time. This gives background threads time to finish and their posts to the main
        // thread time to run.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            idle(10);
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so one that turns true in the last
        // round still passes.
        if (!condition.call()) {
            throw new AssertionError("timed out");
        }
    }

    /**
     * Writes a small picture that decodes.
     */
    public static File jpeg(File folder, String name) throws Exception {
        File file = new File(folder, name);
        // An 8 by 8 solid blue bitmap compressed at quality 90 gives a real JPEG that decoders can
        // read, unlike an empty file.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static RecyclerView grid(MainActivity activity, int page) {
        // Finds the page fragment by the tag android:switcher:<pager id>:<position>, so it needs
        // that page to have been created already.
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + page)
                .getView().findViewById(R.id.recyclerView);
    }

    /**
     * The tile at that position of that page's grid, once the grid has laid it out.
     */
    public static View tile(MainActivity activity, int page, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // callers scroll to it and idle first.
        return grid(activity, page).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The files that page's grid shows, in its order, read off by tapping each tile.
     */
    public static List<File> shownFiles(MainActivity activity, int page) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Switching the page and idling lets the pager create and lay out that page before its
        // grid is read.
        pager.setCurrentItem(page);
        idle(100);
        RecyclerView grid = grid(activity, page);
        List<File> files = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // Scrolling first makes sure the tile at i exists, even when the grid holds more tiles
            // than fit on screen.
            grid.scrollToPosition(i);
            idle(100);
            tile(activity, page, i).findViewById(R.id.image).performClick();
            // Each tap starts the viewer with the tile's file as its extra. Popping that intent
            // leaves the next read for the next tap.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            files.add((File) opened.getSerializableExtra("file"));
        }
        return files;
    }

    @Test
    public void start() throws Exception {
        host();
        File statuses = folder(Const.WHATSAPP_STATUS_DIR);
        // The statuses property is optional. Without it, or when it names no directory, listFiles
        // gives null and the app starts on whatever the folder already holds.
        String source = System.getProperty("statuses");
        File[] given = source == null ? null : new File(source).listFiles();
        if (given != null) {
            for (File file : given) {
                ViewStatusActivity.copy(file, new File(statuses, file.getName()));
            }
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        for (int page = 0; page < tabs.getTabCount(); page++) {
            List<String> names = new ArrayList<>();
            for (File file : shownFiles(activity, page)) {
                names.add(file.getName());
            }
            System.out.println(tabs.getTabAt(page).getText() + ": " + names);
        }
    }
}
