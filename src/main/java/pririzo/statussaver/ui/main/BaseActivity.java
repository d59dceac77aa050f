/*
 * Shared helpers for every screen. onResume passes the activity to RateLib, toasts also go through
 * RateLib, a dialog offers to share the app's store link through a chooser, and WhatsApp is
 * started from its package's launch intent when one exists.
 */
package pririzo.statussaver.ui.main;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import pririzo.statussaver.R;
import pririzo.statussaver.RateLib;

/**
 * Shared base of the app's screens: toasts, the share-app dialog and opening WhatsApp.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        // Records store feedback when the user comes back from the store page.
        RateLib.onResume(this);
    }

    /**
     * Safe to call from any thread.
     */
    public void toast(String message) {
        RateLib.toast(this, message);
    }

    public void openShareDialog() {
        // Only the positive button is set, so Share is the one action the dialog offers.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(getString(R.string.share_app));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.share),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, getAppUrl());
                        startActivity(Intent.createChooser(share, getString(R.string.share)));
                    }
                });
        alertDialog.show();
    }

    /**
     * Starts WhatsApp; where it is not installed, a toast says so.
     */
    public void openWhatsApp() {
        // getLaunchIntentForPackage returns null when the package has no launcher activity, which
        // is the case the toast handles.
        Intent intent = getPackageManager().getLaunchIntentForPackage("com.whatsapp");
        if (intent == null) {
            toast(getString(R.string.whatsapp_not_installed));
            return;
        }
        startActivity(intent);
    }

    protected String getAppUrl() {
        // Built from the running package name, so for pririzo.statussaver it is the store page
        // that the share test expects.
        return "https://play.google.com/store/apps/details?id=" + getPackageName();
    }
}
