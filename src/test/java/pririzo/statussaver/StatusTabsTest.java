/*
 * Checks what each tab of MainActivity lists and how its tiles behave. Images lists .jpg in any
 * case, Videos only lowercase .mp4, and Downloads reads Const.DOWNLOADS_FOLDER, with only the
 * status tabs marking files in Viewed. It also checks that a reused StatusAdapter row shows no
 * earlier file's preview. Repeated taps must open the viewer and, now and then, a rating or share
 * prompt. Files are put in the status folder before start, and tabs are read back through
 * StartApp.shownFiles.
 */
package pririzo.statussaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.codemybrainsout.ratingdialog.RatingDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import pririzo.statussaver.ui.main.StatusAdapter;
import pririzo.statussaver.ui.main.StatusFragment;

@RunWith(RobolectricTestRunner.class)
public class StatusTabsTest {
    private File statuses;
    private Viewed viewed;

    @Before
    public void setUp() throws Exception {
        StartApp.host();
        statuses = StartApp.folder(Const.WHATSAPP_STATUS_DIR);
    }

    /**
     * Viewed is created with the activity as its context, and tests read the marks from it after
     * the tiles have been shown and tapped.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        viewed = new Viewed(activity);
        return activity;
    }

    @Test
    public void imagesTabDrawsJpgOfAnyCaseAndMarksThemViewed() throws Exception {
        File small = StartApp.jpeg(statuses, "a.jpg");
        File large = StartApp.jpeg(statuses, "B.JPG");
        File text = new File(statuses, "c.txt");
        text.createNewFile();
        MainActivity activity = start();
        List<File> shown = StartApp.shownFiles(activity, 0);
        // Comparing sets checks the contents without depending on the grid's order; the .txt file
        // must be left out.
        assertEquals(new HashSet<>(Arrays.asList(small, large)), new HashSet<>(shown));
        // Once the tab has been shown and tapped, both images are marked viewed and the text file
        // is not.
        assertTrue(viewed.isViewed(small) && viewed.isViewed(large));
        assertFalse(viewed.isViewed(text));
        ImageView image = StartApp.tile(activity, 0, shown.indexOf(small)).findViewById(R.id.image);
        // The preview loads off the main thread, so the test polls until the ImageView has a
        // drawable.
        StartApp.waitFor(() -> image.getDrawable() != null);
    }

    @Test
    public void videosTabShowsLowercaseMp4WithAPlayIconThatOpensIt() throws Exception {
        File video = new File(statuses, "x.mp4");
        video.createNewFile();
        new File(statuses, "Y.MP4").createNewFile();
        new File(statuses, "a.jpg").createNewFile();
        MainActivity activity = start();
        // Y.MP4 is excluded by its case and a.jpg by its type, so page 1 lists only x.mp4.
        assertEquals(Collections.singletonList(video), StartApp.shownFiles(activity, 1));
        assertTrue(viewed.isViewed(video));
        View playIcon = StartApp.tile(activity, 1, 0).findViewById(R.id.play_icon);
        assertEquals(View.VISIBLE, playIcon.getVisibility());
        // Tapping the play icon opens the viewer with the same file extra that a tile tap gives.
        playIcon.performClick();
        assertEquals(video, shadowOf(activity).getNextStartedActivity().getSerializableExtra("file"));
    }

    /**
     * A video whose frame decodes; the host has no decoder, so the frame is handed to it.
     */
    private File video(String name) throws Exception {
        File file = new File(statuses, name);
        file.createNewFile();
        String path = file.getAbsolutePath();
        // Registering width, height, duration and a frame at time 0 for the path lets the shadow
        // retriever return that bitmap as the frame.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "8");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "8");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        return file;
    }

    @Test
    public void aReusedTileShowsNoPreviewOfTheFilesItShowedBefore() throws Exception {
        MainActivity activity = start();
        // The files are made after the start, so Picasso has not cached the image and loads it in
        // the background.
        File image = StartApp.jpeg(statuses, "a.jpg");
        File broken = new File(statuses, "y.mp4");
        broken.createNewFile();
        List<File> files = Arrays.asList(image, video("x.mp4"), broken, video("z.mp4"));
        // The adapter is built by hand with the DOWNLOADS kind, so the test controls the binding
        // order instead of a RecyclerView.
        StatusAdapter adapter = new StatusAdapter(activity, StatusFragment.DOWNLOADS);
        adapter.setList(files);
        FrameLayout parent = new FrameLayout(activity);
        // One holder is bound in turn to the image, a decodable video and the empty y.mp4, like a
        // row reused for three files while scrolling.
        StatusAdapter.ViewHolder reused = adapter.onCreateViewHolder(parent, 0);
        for (int position = 0; position < 3; position++) {
            adapter.onBindViewHolder(reused, position);
        }
        // Bound after the reused row, so they show their previews only after its earlier files'.
        StatusAdapter.ViewHolder image2 = adapter.onCreateViewHolder(parent, 0);
        StatusAdapter.ViewHolder video2 = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(image2, 0);
        adapter.onBindViewHolder(video2, 3);
        StartApp.waitFor(() -> ((ImageView) image2.itemView.findViewById(R.id.image)).getDrawable() != null
                && ((ImageView) video2.itemView.findViewById(R.id.image)).getDrawable() != null);
        // The reused holder ends on the empty video, which has no preview, so it must show neither
        // the image nor the decoded video it was bound to before.
        assertNull(((ImageView) reused.itemView.findViewById(R.id.image)).getDrawable());
    }

    @Test
    public void downloadsTabIsEmptyWithoutItsFolderThenShowsSavedJpgAndMp4Unmarked() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Without a downloads folder, the Downloads page lists nothing.
        assertTrue(StartApp.shownFiles(controller.get(), 2).isEmpty());

        File saved = StartApp.folder(Const.DOWNLOADS_FOLDER);
        File image = new File(saved, "s.jpg");
        File video = new File(saved, "t.mp4");
        image.createNewFile();
        video.createNewFile();
        new File(saved, "u.txt").createNewFile();
        // Pausing and resuming makes the tab read the folder again, now listing the jpg and the
        // mp4 but not the txt.
        controller.pause().resume();
        assertEquals(new HashSet<>(Arrays.asList(image, video)),
                new HashSet<>(StartApp.shownFiles(controller.get(), 2)));
        Viewed viewed = new Viewed(controller.get());
        // Files shown on the Downloads tab are not marked viewed.
        assertFalse(viewed.isViewed(image) || viewed.isViewed(video));
    }

    @Test
    public void aTapOpensTheViewerAndOneInThreeAPrompt() throws Exception {
        File image = new File(statuses, "a.jpg");
        // An empty file is enough here, because only the tap and the intent it starts are checked.
        image.createNewFile();
        MainActivity activity = start();
        View tile = StartApp.tile(activity, 0, 0).findViewById(R.id.image);
        int taps = 90;
        // All 90 taps must open ViewStatusActivity with the file, whether or not a prompt appears
        // as well.
        for (int i = 0; i < taps; i++) {
            tile.performClick();
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(ViewStatusActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(image, opened.getSerializableExtra("file"));
        }
        int rating = 0;
        AlertDialog share = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof RatingDialog) {
                rating++;
            } else if (dialog instanceof AlertDialog) {
                share = (AlertDialog) dialog;
            }
        }
        int prompts = ShadowDialog.getShownDialogs().size();
        // The bounds are loose because the prompts come at random, at about one tap in three: more
        // than 10 and fewer than 60 of the 90 taps.
        assertTrue(prompts > taps / 9 && prompts < taps * 2 / 3);
        assertTrue(rating > 0);
        assertNotNull(share);
        // The share dialog's positive button starts a chooser that wraps a SEND intent carrying
        // the store URL of the app's package.
        share.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.idle(0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=pririzo.statussaver",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
