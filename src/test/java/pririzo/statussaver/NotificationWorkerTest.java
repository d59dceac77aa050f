/*
 * Checks NotificationWorker and its scheduling. PerNotif.start must keep a single unique periodic
 * work. A run must notify about one unviewed status and mark it through Viewed, and a run without
 * read access must succeed silently. The worker's device checks must follow the power,
 * airplane-mode, connectivity and clock settings. Runs go through the WorkManager prepared by
 * StartApp.host and are awaited by polling. The device checks call a worker built directly from a
 * hand-made WorkerParameters.
 */
package pririzo.statussaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class NotificationWorkerTest {
    private Application application;
    private File statuses;

    @Before
    public void setUp() throws Exception {
        StartApp.host();
        application = RuntimeEnvironment.getApplication();
        statuses = StartApp.folder(Const.WHATSAPP_STATUS_DIR);
    }

    /**
     * Enqueues a one-time request for the worker and polls until its state is finished, which
     * covers SUCCEEDED, FAILED and CANCELLED. The returned info therefore shows how the run ended.
     */
    private WorkInfo run() throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(NotificationWorker.class).build();
        WorkManager workManager = WorkManager.getInstance(application);
        workManager.enqueue(request);
        StartApp.waitFor(() -> workManager.getWorkInfoById(request.getId()).get().getState().isFinished());
        return workManager.getWorkInfoById(request.getId()).get();
    }

    /**
     * Every notification posted through the shadowed NotificationManager during this test.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    @Test
    public void startKeepsOneUniquePeriodicWork() throws Exception {
        WorkManager workManager = WorkManager.getInstance(application);
        PerNotif.start(application);
        // Enqueueing completes off the main thread, so the test waits until exactly one work
        // exists under the unique name.
        StartApp.waitFor(() -> workManager.getWorkInfosForUniqueWork(NotificationWorker.TAG).get().size() == 1);
        WorkInfo first = workManager.getWorkInfosForUniqueWork(NotificationWorker.TAG).get().get(0);
        assertTrue(first.getTags().contains(NotificationWorker.TAG));

        // A second start must keep the existing work. The fixed sleep gives any replacement time
        // to appear, and the unchanged id shows that none did.
        PerNotif.start(application);
        Thread.sleep(1000);
        List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork(NotificationWorker.TAG).get();
        assertEquals(1, infos.size());
        assertEquals(first.getId(), infos.get(0).getId());
    }

    @Test
    public void aRunNotifiesTheFirstUnviewedFileOnlyAndMarksIt() throws Exception {
        // a.jpg is marked viewed before the run, which leaves b.jpg and c.jpg as the unviewed
        // candidates.
        File seen = StartApp.jpeg(statuses, "a.jpg");
        new Viewed(application).view(seen);
        File first = StartApp.jpeg(statuses, "b.jpg");
        File second = StartApp.jpeg(statuses, "c.jpg");
        assertEquals(WorkInfo.State.SUCCEEDED, run().getState());

        // Two unviewed files still produce only one notification.
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals(NotificationWorker.CHANNEL_ID, notification.getChannelId());
        assertNotNull(((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(NotificationWorker.CHANNEL_ID));
        assertEquals(R.drawable.ic_new__24dp, notification.getSmallIcon().getResId());
        assertEquals(application.getResources().getColor(R.color.colorPrimary), notification.color);
        assertEquals("New status", notification.extras.getString(NotificationCompat.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        Viewed viewed = new Viewed(application);
        // Exclusive or: exactly one of the two files is marked, and the test does not fix which
        // one the worker picks.
        assertTrue(viewed.isViewed(first) ^ viewed.isViewed(second));
    }

    @Test
    public void withoutReadAccessARunPostsNothingButSucceeds() throws Exception {
        // With read access denied, the run still ends SUCCEEDED, posts nothing and leaves the file
        // unmarked.
        shadowOf(application).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File image = StartApp.jpeg(statuses, "a.jpg");
        assertEquals(WorkInfo.State.SUCCEEDED, run().getState());
        assertTrue(notifications().isEmpty());
        assertFalse(new Viewed(application).isViewed(image));
    }

    /**
     * Builds a NetworkInfo that is connected or disconnected according to the flag, for the
     * shadowed ConnectivityManager to return per network type.
     */
    private static NetworkInfo network(String name, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, 0, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // The host's NetworkInfo has no type name of its own.
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    @Test
    public void deviceChecksReadTheDeviceAndTheClock() {
        // The worker is constructed directly rather than enqueued, so its check methods run on the
        // test thread.
        NotificationWorker worker = new NotificationWorker(application, new WorkerParameters(UUID.randomUUID(),
                Data.EMPTY, Collections.emptyList(), null, 0, null, null, null, null, null));
        PowerManager power = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsInteractive(false);
        assertFalse(worker.isInteractive());
        shadowOf(power).setIsInteractive(true);
        assertTrue(worker.isInteractive());

        // The global airplane setting starts unset and reads as off, then the value 1 reads as on.
        assertFalse(worker.isAirplaneModeOn());
        Settings.Global.putInt(application.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertTrue(worker.isAirplaneModeOn());

        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Ethernet network alone leaves isNetworkAvailable false. Connecting the
        // mobile network makes it true.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network("WIFI", false));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network("MOBILE", false));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, network("ETHERNET", true));
        assertFalse(worker.isNetworkAvailable());
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network("MOBILE", true));
        assertTrue(worker.isNetworkAvailable());

        TimeZone zone = TimeZone.getDefault();
        try {
            // Takes the current UTC hour, so that each wanted local hour can be reached by
            // choosing a whole-hour GMT offset.
            int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
            for (int local : new int[]{7, 8, 22, 23}) {
                // Folds the difference into -12..11. For example, with UTC hour 20 and local hour
                // 7: (7-20)%24 is -13, plus 36 is 23, mod 24 is 23, minus 12 is 11. GMT+11 then
                // reads 7 o'clock.
                int offset = ((local - hour) % 24 + 24 + 12) % 24 - 12;
                TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
                // Only hours 8 through 22 count as day, so 7 and 23 must be false and 8 and 22
                // true, testing both edges.
                assertEquals("hour " + local, local > 7 && local < 23, NotificationWorker.isDay());
            }
        } finally {
            // Restores the default zone even when an assertion fails, because the default is
            // shared across the JVM and would otherwise leak into later tests.
            TimeZone.setDefault(zone);
        }
    }
}
