/*
 * A background worker posts one notification per run for a status file not yet seen. When read
 * permission is held, it scans the status folder in listFiles order. It stops at the first file
 * that Viewed does not report as viewed, tries to show that file's preview in a big-picture
 * notification, and marks the file viewed. Tapping the notification opens MainActivity with its
 * parent back stack. Helpers for screen state, airplane mode, network and time of day sit
 * alongside.
 */
package pririzo.statussaver;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.Calendar;

public class NotificationWorker extends Worker {
    /**
     * Id of the channel registered on Android O and later, where a notification must name a
     * channel to be posted.
     */
    public static final String CHANNEL_ID = "wegdrwth";
    /**
     * Also used by PerNotif as the unique work name, so there is only one periodic schedule for
     * this worker.
     */
    public static final String TAG = "fewferle";

    public NotificationWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        // Checked here because the worker runs in the background, possibly after the grant was
        // withdrawn; the result is success either way, so the periodic schedule keeps running.
        if (ContextCompat.checkSelfPermission(getApplicationContext(),Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED) {
            File whatsAppDir = new File(Environment.getExternalStorageDirectory(), Const.WHATSAPP_STATUS_DIR);
            if (whatsAppDir.listFiles()!=null) {
                Viewed viewed = new Viewed(getApplicationContext());
                // The break limits each run to one notification; later unseen files wait for later
                // runs.
                for (File f : whatsAppDir.listFiles()) {
                    if (!viewed.isViewed(f)) {
                        showImageNotif(f);
                        // The file is marked even when showImageNotif returned early on a null
                        // preview, so a file that cannot be decoded is not retried on every run.
                        viewed.view(f);
                        break;
                    }
                }
            }
        }
        return Result.success();
    }

    private Bitmap readPreview(File file) {
        Bitmap bitmap = null;

        // Uses the same suffix tests as MainActivity; a name matching neither returns null and
        // gets no notification.
        if (file.getName().toLowerCase().endsWith("jpg")) {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Decodes the whole image at full size with no sampling, in 4 bytes per pixel.
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), bmOptions);
        } else if (file.getName().endsWith("mp4")) {
            bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
        }
        return bitmap;
    }

    public void showImageNotif(File image) {
        Bitmap b = readPreview(image);
        // No preview means no notification and no analytics event.
        if (b==null) return;
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        mFirebaseAnalytics.logEvent("notification_status",null);
        Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
        resultIntent.putExtra("notification_sticker", true);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one
        // PendingIntent, with its extras replaced by the latest intent.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Stays empty below Android O, where notifications have no channels.
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel(mNotificationManager);
        }
        // setOngoing is called twice and the later false wins, so the notification can be swiped
        // away, and setAutoCancel clears it on tap.
        final Notification notification = new NotificationCompat.Builder(getApplicationContext(),channelId)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_new__24dp)
                .setChannelId(channelId)
                .setAutoCancel(true)
                .setColor(getApplicationContext().getResources().getColor(R.color.colorPrimary))
                .setOngoing(false)
                .setContentText(getApplicationContext().getString(R.string.new_status))
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(resultPendingIntent)
                .setCategory("event")
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(b))
                .build();
        // The fixed id 0 means each new notification replaces the one before it.
        mNotificationManager.notify(0, notification);
    }

    public boolean isInteractive() {
        return ((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    public boolean isAirplaneModeOn() {
        // Any nonzero value means airplane mode is on; a missing setting reads as 0, which means
        // off.
        return Settings.Global.getInt(getApplicationContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns true if any network of type WIFI or MOBILE is connected; other types are
        // ignored.
        NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();
        boolean bWifi = false;
        boolean bMobile = false;
        for (final NetworkInfo ni : netInfo) {
            if ((ni.getTypeName().equalsIgnoreCase("WIFI")) && ni.isConnected()) {
                bWifi = true;
            }
            if ((ni.getTypeName().equalsIgnoreCase("MOBILE")) && ni.isConnected()) {
                bMobile = true;
            }
        }
        if (!bWifi && !bMobile) {
            return false;
        }
        return true;
    }

    @NonNull
    public String createNotificationChannel(NotificationManager notificationManager) {
        NotificationChannel notificationChannel = new NotificationChannel(
                CHANNEL_ID, getApplicationContext().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH
        );
        // The importance is lowered from HIGH to DEFAULT before the channel is registered, so the
        // channel is registered at DEFAULT.
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(notificationChannel);
        return NotificationWorker.CHANNEL_ID;
    }

    public static boolean isDay() {
        Calendar c = Calendar.getInstance();
        int h = c.get(Calendar.HOUR_OF_DAY);
        // Example: hours 8 through 22 give true; 7:59 (h=7) and 23:00 (h=23) give false.
        return h>7 && h<23;
    }
}
