/*
 * Robolectric tests that open ViewStatusActivity on one file and check what it shows and does.
 * Each test builds the activity through view() with the File in the Intent, then clicks its
 * buttons. The checks cover which controls appear for a status or a saved copy, image or looped
 * video display, saving with a toast and a media scan, refusal without storage permission,
 * deletion behind a dialog that MainActivity sees on resume, and share intents. setUp makes the
 * status folder fresh before every test, and files are written into it or into
 * Const.DOWNLOADS_FOLDER.
 */
package pririzo.statussaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ViewStatusActivityTest {
    /**
     * Folder for Const.WHATSAPP_STATUS_DIR, recreated in setUp; files here count as statuses, and
     * files under Const.DOWNLOADS_FOLDER count as saved copies.
     */
    private File statuses;

    @Before
    public void setUp() throws Exception {
        StartApp.host();
        statuses = StartApp.folder(Const.WHATSAPP_STATUS_DIR);
    }

    private static ViewStatusActivity view(File file) {
        // The File travels as the "file" extra, and setup() runs the lifecycle through resume, so
        // views are laid out when a test reads them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewStatusActivity.class).putExtra("file", file);
        return Robolectric.buildActivity(ViewStatusActivity.class, intent).setup().get();
    }

    private static int visibility(ViewStatusActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static String text(File file) throws Exception {
        // Decodes with the platform default charset, which is enough for the ASCII contents the
        // tests write.
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aStatusPictureShowsWithSaveOnlyAndBackCloses() throws Exception {
        ViewStatusActivity activity = view(StartApp.jpeg(statuses, "a.jpg"));
        assertEquals(View.VISIBLE, visibility(activity, R.id.download));
        assertEquals(View.GONE, visibility(activity, R.id.delete));
        assertEquals(View.GONE, visibility(activity, R.id.path));
        assertEquals(View.GONE, visibility(activity, R.id.videoView));
        ImageView image = activity.findViewById(R.id.image);
        // The drawable is awaited rather than asserted at once, since it can be set after setup
        // returns.
        StartApp.waitFor(() -> image.getDrawable() != null);
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSavedVideoShowsDeleteAndItsPathAndPlaysLooped() throws Exception {
        // An empty file is enough because only its path and location matter; being in the
        // downloads folder makes it a saved copy, so delete and path show instead of download.
        File video = new File(StartApp.folder(Const.DOWNLOADS_FOLDER), "t.mp4");
        video.createNewFile();
        ViewStatusActivity activity = view(video);
        assertEquals(View.GONE, visibility(activity, R.id.download));
        assertEquals(View.VISIBLE, visibility(activity, R.id.delete));
        assertEquals(video.getAbsolutePath(), ((TextView) activity.findViewById(R.id.path)).getText().toString());
        assertEquals(View.VISIBLE, visibility(activity, R.id.path));
        assertEquals(View.GONE, visibility(activity, R.id.image));
        VideoView videoView = activity.findViewById(R.id.videoView);
        assertEquals(video.getAbsolutePath(), shadowOf(videoView).getVideoPath());
        // ShadowMediaPlayer must know the data source before prepare() succeeds; MediaInfo(1000,
        // 0) gives a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(video.getAbsolutePath());
        player.prepare();
        // The activity's own OnPreparedListener is fired with this player, so the assertion shows
        // that the listener turns on looping and starts playback.
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);
        assertTrue(player.isLooping() && player.isPlaying());
    }

    @Test
    public void saveCopiesIntoSavedAndASecondSaveOverwrites() throws Exception {
        File status = new File(statuses, "a.mp4");
        Files.write(status.toPath(), "one".getBytes());
        ViewStatusActivity activity = view(status);
        // The expected copy keeps the status file's name, placed under external storage in the
        // downloads folder.
        File copy = new File(Environment.getExternalStorageDirectory(), Const.DOWNLOADS_FOLDER + "/a.mp4");
        activity.findViewById(R.id.download).performClick();
        // The result arrives as a toast after the click, so the test waits for the toast count
        // instead of checking straight away.
        StartApp.waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals("one", text(copy));
        // The media scanner is told about exactly one path, the copy, not the source.
        assertEquals(Collections.singleton(copy.getAbsolutePath()), ShadowMediaScannerConnection.getSavedPaths());

        // Changing the source and saving again must give "two", so an existing copy is replaced
        // rather than kept.
        Files.write(status.toPath(), "two".getBytes());
        activity.findViewById(R.id.download).performClick();
        StartApp.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("two", text(copy));
    }

    @Test
    public void aFailedSaveAsksToTryAgain() throws Exception {
        // gone.jpg is never created, so the copy fails and the user sees "Try again".
        ViewStatusActivity activity = view(new File(statuses, "gone.jpg"));
        activity.findViewById(R.id.download).performClick();
        StartApp.waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutWriteAccessSaveAndDeleteDoNothing() throws Exception {
        // Permission is denied before any activity is built, so neither the save click nor the
        // delete click may reach its action.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File status = new File(statuses, "a.jpg");
        status.createNewFile();
        view(status).findViewById(R.id.download).performClick();
        File copy = new File(StartApp.folder(Const.DOWNLOADS_FOLDER), "a.jpg");
        copy.createNewFile();
        view(copy).findViewById(R.id.delete).performClick();
        // The fixed sleep plus idling lets any late work surface before the test asserts that no
        // dialog and no toast appeared.
        Thread.sleep(200);
        StartApp.idle(0);
        assertEquals(0, copy.length());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void deleteAsksAndYesRemovesTheFileFromTheDownloadsTab() throws Exception {
        File copy = new File(StartApp.folder(Const.DOWNLOADS_FOLDER), "s.jpg");
        copy.createNewFile();
        ActivityController<MainActivity> main =
                Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Collections.singletonList(copy), StartApp.shownFiles(main.get(), 2));
        // Pausing main here means the resume below is what must refresh the list.
        main.pause();

        ViewStatusActivity activity = view(copy);
        activity.findViewById(R.id.delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The click only opens the confirmation dialog; the file stays until the positive button
        // is pressed.
        assertTrue(dialog.isShowing());
        assertTrue(copy.exists());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the button, after which the file is gone and the activity
        // is finishing.
        StartApp.idle(0);
        assertFalse(copy.exists());
        assertTrue(activity.isFinishing());

        main.resume();
        assertTrue(StartApp.shownFiles(main.get(), 2).isEmpty());
    }

    @Test
    public void shareSendsTheFileWithTheStoreLinkAndTheSecondOnlyToWhatsApp() throws Exception {
        File status = new File(statuses, "a.jpg");
        ViewStatusActivity activity = view(status);
        // Both buttons open a chooser around the same ACTION_SEND; only share_on_whatsapp pins the
        // package to WhatsApp.
        for (int id : new int[]{R.id.share, R.id.share_on_whatsapp}) {
            activity.findViewById(id).performClick();
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            // a.jpg is never created, so sharing needs only the path, not an existing file.
            assertEquals(Uri.fromFile(status), send.getParcelableExtra(Intent.EXTRA_STREAM));
            assertEquals("https://play.google.com/store/apps/details?id=pririzo.statussaver",
                    send.getStringExtra(Intent.EXTRA_TEXT));
            // The type comes from getContentType by extension, "image/jpg" here and "video/mp4"
            // for the .mp4 checked below.
            assertEquals("image/jpg", send.getType());
            assertEquals(id == R.id.share ? null : "com.whatsapp", send.getPackage());
        }
        assertEquals("video/mp4", activity.getContentType(new File(statuses, "b.mp4")));
    }
}
