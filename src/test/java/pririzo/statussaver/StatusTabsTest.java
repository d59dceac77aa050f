package pririzo.statussaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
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

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatusTabsTest {
    private File statuses;
    private Viewed viewed;

    @Before
    public void setUp() throws Exception {
        StartApp.host();
        statuses = StartApp.folder(Const.WHATSAPP_STATUS_DIR);
    }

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
        assertEquals(new HashSet<>(Arrays.asList(small, large)), new HashSet<>(shown));
        assertTrue(viewed.isViewed(small) && viewed.isViewed(large));
        assertFalse(viewed.isViewed(text));
        ImageView image = StartApp.tile(activity, 0, shown.indexOf(small)).findViewById(R.id.image);
        StartApp.waitFor(() -> image.getDrawable() != null);
    }

    @Test
    public void videosTabShowsLowercaseMp4WithAPlayIconThatOpensIt() throws Exception {
        File video = new File(statuses, "x.mp4");
        video.createNewFile();
        new File(statuses, "Y.MP4").createNewFile();
        new File(statuses, "a.jpg").createNewFile();
        MainActivity activity = start();
        assertEquals(Collections.singletonList(video), StartApp.shownFiles(activity, 1));
        assertTrue(viewed.isViewed(video));
        View playIcon = StartApp.tile(activity, 1, 0).findViewById(R.id.play_icon);
        assertEquals(View.VISIBLE, playIcon.getVisibility());
        playIcon.performClick();
        assertEquals(video, shadowOf(activity).getNextStartedActivity().getSerializableExtra("file"));
    }

    @Test
    public void downloadsTabIsEmptyWithoutItsFolderThenShowsSavedJpgAndMp4Unmarked() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(StartApp.shownFiles(controller.get(), 2).isEmpty());

        File saved = StartApp.folder(Const.DOWNLOADS_FOLDER);
        File image = new File(saved, "s.jpg");
        File video = new File(saved, "t.mp4");
        image.createNewFile();
        video.createNewFile();
        new File(saved, "u.txt").createNewFile();
        controller.pause().resume();
        assertEquals(new HashSet<>(Arrays.asList(image, video)),
                new HashSet<>(StartApp.shownFiles(controller.get(), 2)));
        Viewed viewed = new Viewed(controller.get());
        assertFalse(viewed.isViewed(image) || viewed.isViewed(video));
    }

    @Test
    public void aTapOpensTheViewerAndOneInThreeAPrompt() throws Exception {
        File image = new File(statuses, "a.jpg");
        image.createNewFile();
        MainActivity activity = start();
        View tile = StartApp.tile(activity, 0, 0).findViewById(R.id.image);
        int taps = 90;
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
        assertTrue(prompts > taps / 9 && prompts < taps * 2 / 3);
        assertTrue(rating > 0);
        assertNotNull(share);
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
