/*
 * Hosts a tab-linked pager of status pages, plus buttons that open help and the messaging app.
 * onCreate must run first, because onResume and the back handler use the adapter and pager fields
 * it sets. Each resume checks read-storage permission. On a grant it logs an event, refreshes the
 * adapter, schedules the periodic notification worker and picks a starting page from the status
 * folder's contents. On a denial it logs an event and closes the activity.
 */
package pririzo.statussaver;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.io.File;
import java.util.ArrayList;

import pririzo.statussaver.ui.main.BaseActivity;
import pririzo.statussaver.ui.main.SectionsPagerAdapter;
import pririzo.statussaver.ui.main.StatusFragment;

public class MainActivity extends BaseActivity {
    /**
     * Built once in onCreate and told to refresh on every permission grant in onResume.
     */
    private SectionsPagerAdapter sectionsPagerAdapter;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this,HelpActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.open_whatsapp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWhatsApp();
            }
        });
        viewPager = findViewById(R.id.view_pager);
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);
        sectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(sectionsPagerAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check runs on every resume rather than once in onCreate, so a permission revoked
        // while the app was in the background is caught on return.
        Permissions.check(this/*context*/, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, null/*rationale*/, null/*options*/, new PermissionHandler() {
            @Override
            public void onGranted() {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                mFirebaseAnalytics.logEvent("permission_onStart_granted",null);
                // Makes the pager rebuild its pages now that the status folder is readable.
                sectionsPagerAdapter.notifyDataSetChanged();
                // Safe to call on every resume: PerNotif enqueues unique work with KEEP, so
                // repeated grants leave a single periodic schedule.
                PerNotif.start(getApplicationContext());
                showPageWithContent();
            }

            @Override
            public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                mFirebaseAnalytics.logEvent("permission_onStart_denied",null);
                // Without read access the activity closes instead of showing empty pages.
                finish();
            }
        });
    }

    /**
     * Counts status files by name suffix. With videos but no images it opens the Videos page. With
     * no matching files it opens help once, one second later, on first run only.
     */
    private void showPageWithContent() {
        File whatsAppDir = new File(Environment.getExternalStorageDirectory(), Const.WHATSAPP_STATUS_DIR);
        int jpgFiles = 0;
        int mp4Files = 0;
        // listFiles gives null when the folder is missing or unreadable; both counts then stay 0,
        // and the first-run help branch below can still fire.
        if (whatsAppDir.listFiles() != null) {
            for (File f : whatsAppDir.listFiles()) {
                // The jpg test lowercases the name but the mp4 test does not, so "A.JPG" counts as
                // an image while "B.MP4" counts as neither; the suffix also has no dot, so any
                // name ending in those letters matches.
                if (f.getName().toLowerCase().endsWith("jpg")) {
                    jpgFiles++;
                } else if (f.getName().endsWith("mp4")) {
                    mp4Files++;
                }
            }
            // Example: 0 jpg and 3 mp4 switches to Videos; 1 jpg and 3 mp4 leaves the pager where
            // it is.
            if (jpgFiles==0 && mp4Files>0) {
                viewPager.setCurrentItem(StatusFragment.VIDEOS);
            }
        }
        if (jpgFiles==0 && mp4Files==0) {
            SharedPreferences sp = getSharedPreferences("saver_prefs",MODE_PRIVATE);
            if (sp.getBoolean("firstrun",true)) {
                // commit writes synchronously before the delayed post, so a second resume inside
                // the one-second delay reads false and does not queue another help screen.
                sp.edit().putBoolean("firstrun",false).commit();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(MainActivity.this, HelpActivity.class);
                        startActivity(i);
                    }
                }, 1000);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through Downloads to Videos to Images before the activity itself handles it.
        if (viewPager.getCurrentItem()==StatusFragment.DOWNLOADS) {
            viewPager.setCurrentItem(StatusFragment.VIDEOS);
        } else if (viewPager.getCurrentItem()==StatusFragment.VIDEOS) {
            viewPager.setCurrentItem(StatusFragment.IMAGES);
        } else {
            super.onBackPressed();
        }
    }
}
