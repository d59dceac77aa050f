/*
 * Shows rating and store-feedback prompts and records their outcome in two preference files.
 * "ic_rate" holds whether a rating was ever chosen, which stops the one-time dialog. The
 * GOOGLE_PLAY_FEEDBACK file holds whether store feedback counts as given. openGooglePlayFeedback
 * and onResume share a static timestamp: Submit stamps the time and opens the store. The host's
 * next onResume records feedback as given only if the user was away long enough, then clears the
 * stamp. This needs onResume called from the host activity's own resume.
 */
package pririzo.statussaver;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.codemybrainsout.ratingdialog.RatingDialog;

public class RateLib {
    public static final String IS_FEEDBACK_SET = "isFeedbackSet";
    public static final String GOOGLE_PLAY_FEEDBACK = "googlePlayFeedback";
    /**
     * Null means no store visit is pending. It is static, so it is shared by all activities and
     * lost when the process dies.
     */
    private static Long lastRateDialogShowTime;

    /**
     * Returns true only when the dialog was actually built and shown.
     */
    public static boolean openRateDialogSingleTime(final Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("ic_rate", Context.MODE_PRIVATE);
        boolean isRatingSelected = prefs.getBoolean("isRatingSelected", false);
        if (!isRatingSelected) {
            new RatingDialog.Builder(activity)
                    .threshold(3)
                    .onRatingChanged(new RatingDialog.Builder.RatingDialogListener() {
                        @Override
                        public void onRatingSelected(float rating, boolean thresholdCleared) {
                            // Choosing any rating, high or low, marks the one-time dialog as done
                            // for good.
                            ratingSelected(activity, rating);
                        }
                    })
                    .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
                        @Override
                        public void onFormSubmitted(String feedback) {
                            toast(activity, "Thank you");
                        }
                    }).build().show();
            return true;
        } else {
            return false;
        }
    }

    private static void ratingSelected(final Activity activity, float rating) {
        // The float rating is boxed to Float, so this matches only exactly 5.0; for example, 4.5
        // shows no toast.
        if (Float.valueOf("5").equals(rating)) {
            toast(activity, "Feedback please");
        }
        SharedPreferences prefs = activity.getSharedPreferences("ic_rate", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isRatingSelected", true);
        editor.commit();
    }

    /**
     * Checks no preferences and ignores the chosen rating, so the dialog shows on every call.
     */
    public static void openRateDialog(final Activity activity) {
        new RatingDialog.Builder(activity)
                .threshold(4)
                .onRatingChanged(new RatingDialog.Builder.RatingDialogListener() {
                    @Override
                    public void onRatingSelected(float rating, boolean thresholdCleared) {
                    }
                })
                .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
                    @Override
                    public void onFormSubmitted(String feedback) {
                        toast(activity, "Thank you!");
                    }
                }).build().show();
    }

    public static void toast(final Activity activity, final String message) {
        // Skipped for a finishing activity; otherwise the toast is posted to the UI thread, so
        // this can be called from any thread.
        if (activity.isFinishing()) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        });
    }

    public static void openGooglePlayFeedback(final Activity activity) {
        // Once feedback is recorded, this dialog is never shown again.
        if (isFeedbackSet(activity)) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                alertDialog.setTitle("★ ★ ★ ★ ★");
                // Not cancelable, so Back cannot dismiss it and only Submit closes it.
                alertDialog.setCancelable(false);
                alertDialog.setMessage("Feedback please");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"Submit",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Stamped just before leaving for the store, so onResume can
                                // measure how long the user was away.
                                lastRateDialogShowTime = System.currentTimeMillis();
                                openGooglePlay(activity);
                            }
                        });
                alertDialog.show();
            }
        });

    }

    private static boolean isFeedbackSet(Activity activity) {
        return activity.getSharedPreferences(GOOGLE_PLAY_FEEDBACK, Context.MODE_PRIVATE)
                .getBoolean(IS_FEEDBACK_SET,false);
    }

    public static void onResume(Activity activity) {
        if (!isFeedbackSet(activity) && lastRateDialogShowTime!=null) {
            // Example: Submit at time t and return at t+9000 ms, which is over 7000, so feedback
            // is recorded; returning at t+3000 records nothing, and the prompt can appear again.
            if (System.currentTimeMillis()- lastRateDialogShowTime > 7000) {
                SharedPreferences prefs = activity.getSharedPreferences(GOOGLE_PLAY_FEEDBACK, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(IS_FEEDBACK_SET, true);
                editor.commit();
            }
        }
        // Cleared on every resume, so each store visit is judged once and a later resume cannot
        // count it.
        lastRateDialogShowTime = null;
    }

    private static void openGooglePlay(Activity activity) {
        final String appPackageName = activity.getPackageName();
        try {
            // The market scheme opens the store app; if no activity handles it, the same listing
            // opens as a web URL.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }
}
