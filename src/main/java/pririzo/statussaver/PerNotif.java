/*
 * Schedules NotificationWorker to run every 15 minutes as unique periodic work, with no network,
 * charging or idle constraints. The enqueue runs on a new thread, and exceptions are only printed.
 */
package pririzo.statussaver;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class PerNotif {
    public static void start(final Context context) {
        // The caller returns at once, while WorkManager setup and enqueue happen on this separate
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PeriodicWorkRequest periodicBuilder =
                            new PeriodicWorkRequest.Builder(
                                    NotificationWorker.class, 15, TimeUnit.MINUTES)
                                    .addTag(NotificationWorker.TAG)
                                    .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                                            .setRequiresCharging(false)
                                            .setRequiresDeviceIdle(false)
                                            .build())
                                    .build();
                    // KEEP drops the new request if work with this name already exists, so calling
                    // start on every resume does not reset the timer.
                    WorkManager.getInstance(context).enqueueUniquePeriodicWork(NotificationWorker.TAG, ExistingPeriodicWorkPolicy.KEEP, periodicBuilder);
                } catch (Exception exc) {
                    // A failure is only logged; nothing is scheduled until start is called again.
                    exc.printStackTrace();
                }
            }
        }).start();
    }
}
