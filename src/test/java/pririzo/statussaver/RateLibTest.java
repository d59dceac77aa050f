/*
 * Exercises RateLib's rating prompts on a HelpActivity. It covers the single-time rating dialog,
 * the feedback form that follows a low rating, and the store-feedback dialog. That dialog opens
 * the store app, or the web page when there is no store app, and counts as done only after a long
 * enough absence. Dialogs are read back through ShadowDialog and their callbacks run on the main
 * looper, so each step idles the looper before asserting.
 */
package pririzo.statussaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import com.codemybrainsout.ratingdialog.RatingDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RateLibTest {
    private ActivityController<HelpActivity> controller;
    private HelpActivity activity;

    @Before
    public void setUp() throws Exception {
        StartApp.host();
        // The controller is kept so tests can pause and resume the activity, which is how
        // BaseActivity.onResume reaches RateLib.
        controller = Robolectric.buildActivity(HelpActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Sets the stars on the library's rating bar, then idles so the dialog's rating listener has
     * run before the caller asserts.
     */
    private static RatingDialog rate(float stars) {
        RatingDialog dialog = (RatingDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((RatingBar) dialog.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_rating_bar)).setRating(stars);
        StartApp.idle(0);
        return dialog;
    }

    @Test
    public void anyRatingStopsTheSingleTimeDialogAndFiveStarsAskForFeedback() {
        // The first call shows the dialog and returns true. After any rating, a later call returns
        // false.
        assertTrue(RateLib.openRateDialogSingleTime(activity));
        rate(5);
        assertEquals("Feedback please", ShadowToast.getTextOfLatestToast());
        assertFalse(RateLib.openRateDialogSingleTime(activity));
    }

    @Test
    public void aLowRatingOpensTheFormWhoseSubmitThanks() {
        RateLib.openRateDialog(activity);
        // Two stars switch the dialog to its feedback form, and submitting typed text brings the
        // thank-you toast.
        RatingDialog dialog = rate(2);
        ((EditText) dialog.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_feedback)).setText("more tabs");
        dialog.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_button_feedback_submit).performClick();
        StartApp.idle(0);
        assertEquals("Thank you!", ShadowToast.getTextOfLatestToast());
    }

    private AlertDialog submitFeedback() {
        RateLib.openGooglePlayFeedback(activity);
        StartApp.idle(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The feedback dialog shows only its positive button, which the helper then presses.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.idle(0);
        return dialog;
    }

    @Test
    public void storeFeedbackCountsOnlyAReturnAfterMoreThanSevenSeconds() throws Exception {
        submitFeedback();
        // The store app is tried first, with a market URI for the package.
        assertEquals(Uri.parse("market://details?id=pririzo.statussaver"), shadowOf(activity).getNextStartedActivity().getData());
        // Coming straight back does not count as feedback, so the next submitFeedback finds a new
        // dialog showing.
        controller.pause().resume();

        AlertDialog again = submitFeedback();
        controller.pause();
        // RateLib reads the wall clock, which the host does not move.
        Thread.sleep(7100);
        // After more than seven seconds away, resuming records the feedback. A further request
        // then shows no new dialog, so the latest dialog is still the one from before.
        controller.resume();
        RateLib.openGooglePlayFeedback(activity);
        StartApp.idle(0);
        assertEquals(again, ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutAStoreAppTheFeedbackOpensTheWebPage() {
        // With activity checking on, an intent that nothing resolves cannot start. Only the
        // browser is registered, so the market intent fails and the https page is opened instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        Uri page = Uri.parse("https://play.google.com/store/apps/details?id=pririzo.statussaver");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), browser);
        submitFeedback();
        assertEquals(page, shadowOf(activity).getNextStartedActivity().getData());
    }
}
