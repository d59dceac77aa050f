/*
 * Drives MainActivity under Robolectric to check how it starts: three tabs, the unique
 * notification work, closing when read access is refused, the page chosen for the media present,
 * the delayed first-run help screen, the help and WhatsApp buttons, and back-press paging. Each
 * test calls StartApp.host first to reset WorkManager and grant storage access. Any status files
 * are written before the activity is built, because the page choice depends on what the folder
 * holds at setup.
 */
package pririzo.statussaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pririzo.statussaver.StartApp.idle;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkManager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private File statuses;

    @Before
    public void setUp() throws Exception {
        StartApp.host();
        statuses = StartApp.folder(Const.WHATSAPP_STATUS_DIR);
    }

    /**
     * Asks WorkManager for the work under the unique name NotificationWorker.TAG, blocking on the
     * future. Any entry counts as scheduled, whatever its state.
     */
    private static boolean scheduled() throws Exception {
        return !WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfosForUniqueWork(NotificationWorker.TAG).get().isEmpty();
    }

    /**
     * Pops the next started intent from the shadow, so each call uses one up. Null means nothing
     * has started since the last call.
     */
    private static String started(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void opensThreeTabsAndSchedulesTheNotificationJob() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Images", tabs.getTabAt(0).getText());
        assertEquals("Videos", tabs.getTabAt(1).getText());
        assertEquals("Downloads", tabs.getTabAt(2).getText());
        // Scheduling completes on WorkManager's threads, so the test polls instead of checking
        // right after setup.
        StartApp.waitFor(MainActivityTest::scheduled);
    }

    @Test
    public void refusedReadAccessClosesTheAppAndSchedulesNothing() throws Exception {
        // Denying the permission before the build makes setup take the refusal path, which
        // finishes the activity.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertFalse(scheduled());
    }

    @Test
    public void onlyVideosOpenTheVideosPageAndImagesKeepTheFirst() throws Exception {
        new File(statuses, "a.mp4").createNewFile();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With only a video present, the pager opens on page 1, the Videos tab.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());

        // The video from before is still in the folder, so both kinds now exist and the first page
        // wins.
        new File(statuses, "b.jpg").createNewFile();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        // One second of looper time covers the help delay, and with media present nothing is
        // started.
        idle(1000);
        assertNull(started(activity));
    }

    @Test
    public void noMediaOpensHelpOneSecondLaterOnTheFirstRunOnly() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Nothing starts at once: the help screen is posted to the main looper with a delay.
        assertNull(started(controller.get()));
        idle(1000);
        assertEquals(HelpActivity.class.getName(), started(controller.get()));

        // Pausing and resuming the same activity, then waiting again, must not show help a second
        // time.
        controller.pause().resume();
        idle(1000);
        assertNull(started(controller.get()));
    }

    @Test
    public void helpAndWhatsAppButtonsAndBackStepsThroughThePages() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The help button's intent is used to build the HelpActivity, whose content view, a
        // TextView, must show the help text.
        activity.findViewById(R.id.help).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        HelpActivity helpActivity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        assertEquals(helpActivity.getString(R.string.help_text),
                ((TextView) shadowOf(helpActivity).getContentView()).getText().toString());

        activity.findViewById(R.id.open_whatsapp).performClick();
        // Runs the pending main-looper tasks so the toast is shown before its text is read.
        idle(0);
        assertEquals("WhatsApp is not installed", ShadowToast.getTextOfLatestToast());
        // Registering a launcher activity for com.whatsapp makes getLaunchIntentForPackage return
        // an intent, so the second click starts WhatsApp.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.whatsapp";
        launcher.activityInfo.name = "com.whatsapp.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.whatsapp"), launcher);
        activity.findViewById(R.id.open_whatsapp).performClick();
        assertEquals("com.whatsapp", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        ViewPager pager = activity.findViewById(R.id.view_pager);
        // From Downloads, each back press steps the pager down one page. The activity finishes
        // only when back is pressed on page 0.
        pager.setCurrentItem(2);
        activity.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
