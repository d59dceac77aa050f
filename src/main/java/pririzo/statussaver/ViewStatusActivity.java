/*
 * Shows one status file, taken from the launching intent's "file" extra, as a Picasso-loaded image
 * or a looping video, and offers actions on it. Whether the path contains Const.DOWNLOADS_FOLDER
 * decides which actions appear: copies in that folder get delete and a path label, other files get
 * download. Download copies the bytes on a background thread and then has the media scanner index
 * the copy. Delete and download both first ask for external-storage write permission.
 */
package pririzo.statussaver;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import pririzo.statussaver.ui.main.BaseActivity;

public class ViewStatusActivity extends BaseActivity {
    /**
     * Single worker thread, so download copies run off the UI thread and one after another.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private ImageView imageView;
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_status);
        // Logs the event with no parameters each time the activity is created, which includes
        // recreation after a configuration change.
        FirebaseAnalytics.getInstance(this)
                .logEvent("view_status", null);


        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        // Required: every handler below and the view setup dereference this file, which
        // StatusAdapter puts in as a Serializable extra.
        final File statusFile = (File) getIntent().getSerializableExtra("file");

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                // The chooser offers each app accepting ACTION_SEND of this MIME type, with the
                // getAppUrl text next to the file stream.
                share.putExtra(Intent.EXTRA_TEXT, getAppUrl());
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(statusFile));
                share.setType(getContentType(statusFile));
                startActivity(Intent.createChooser(share, "Share Image"));
            }
        });

        findViewById(R.id.share_on_whatsapp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                // Same intent as the generic share, but setPackage limits matching to the one app
                // with this package name.
                share.setPackage("com.whatsapp");
                share.putExtra(Intent.EXTRA_TEXT, getAppUrl());
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(statusFile));
                share.setType(getContentType(statusFile));
                startActivity(Intent.createChooser(share, "Share Image"));
            }
        });

        View deleteV = findViewById(R.id.delete);
        // Delete and download never show together: a file already in the downloads folder can only
        // be deleted, any other only saved.
        deleteV.setVisibility(isDonwloaded(statusFile) ? View.VISIBLE : View.GONE);
        deleteV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] permissions = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                };
                Permissions.check(ViewStatusActivity.this/*context*/, permissions, null/*rationale*/, null/*options*/, new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        AlertDialog alertDialog = new AlertDialog.Builder(ViewStatusActivity.this).create();
                        alertDialog.setMessage(getString(R.string.delete_confirm));
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Deletes, closes the dialog and finishes; the list screen
                                        // reloads in onResume, so the copy drops out of the
                                        // downloads tab.
                                        statusFile.delete();
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                        alertDialog.show();
                    }

                    // Denial leaves the screen unchanged and shows no message.
                    @Override
                    public void onDenied(Context context, final ArrayList<String> deniedPermissions) {

                    }
                });
            }
        });

        View downloadV = findViewById(R.id.download);
        downloadV.setVisibility(isDonwloaded(statusFile) ? View.GONE : View.VISIBLE);
        downloadV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] permissions = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                };
                Permissions.check(ViewStatusActivity.this/*context*/, permissions, null/*rationale*/, null/*options*/, new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        executor.execute(new Runnable() {
                            public void run() {
                                try {
                                    // mkdir creates only the last folder level and returns false
                                    // when it already exists; createNewFile below throws if the
                                    // folder is still missing, which lands in the catch.
                                    File folder = new File(Environment.getExternalStorageDirectory(), Const.DOWNLOADS_FOLDER);
                                    folder.mkdir();

                                    // The copy keeps the source name, so saving the same status
                                    // again deletes the earlier copy and writes a fresh one.
                                    final File outputFile = new File(folder, statusFile.getName());
                                    outputFile.delete();
                                    outputFile.createNewFile();
                                    copy(statusFile, outputFile);
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            // Posted to the UI thread; the scan lets media apps
                                            // list the new copy right away.
                                            MediaScannerConnection.scanFile(ViewStatusActivity.this, new String[]{outputFile.getAbsolutePath()}, null, null);
                                        }
                                    });

                                    // Reached only after the copy finished; any exception from
                                    // folder, file or copy shows try_again instead.
                                    toast(getString(R.string.saved));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    toast(getString(R.string.try_again));
                                }
                            }
                        });
                    }

                    @Override
                    public void onDenied(Context context, final ArrayList<String> deniedPermissions) {

                    }
                });
            }
        });

        TextView pathT = findViewById(R.id.path);
        pathT.setVisibility(isDonwloaded(statusFile) ? View.VISIBLE : View.GONE);
        pathT.setText(statusFile.getAbsolutePath());

        imageView = findViewById(R.id.image);
        videoView = findViewById(R.id.videoView);

        // Exactly one view shows; any file not ending in jpg is treated as a video.
        imageView.setVisibility(isImage(statusFile) ? View.VISIBLE : View.GONE);
        videoView.setVisibility(isImage(statusFile) ? View.GONE : View.VISIBLE);

        if (isImage(statusFile)) {
            Picasso.get().load(statusFile).noFade().into(imageView);
        } else {
            videoView.setVideoPath(statusFile.getAbsolutePath());
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.setLooping(true);
                    mediaPlayer.start();
                }
            });
        }

    }

    /**
     * Picks the MIME type from the name alone: "IMG.JPG" lowercases to "img.jpg" and gives
     * "image/jpg", while any other name, such as "clip.mp4", gives "video/mp4".
     */
    public String getContentType(final File file) {
        if (file.getName().toLowerCase().endsWith("jpg")) {
            return "image/jpg";
        }
        return "video/mp4";
    }

    /**
     * Streams src into dst in 1024-byte chunks; FileOutputStream creates or truncates dst, and the
     * nested finally blocks close the output first and the input last, even when reading or
     * writing throws.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of file, ending the loop; a 2500-byte file is written as
                // 1024, 1024 and 452 bytes.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }


    /**
     * Uses the same test as getContentType, so the view shown and the MIME type shared always
     * agree.
     */
    private boolean isImage(final File file) {
        return file.getName().toLowerCase().endsWith("jpg");
    }

    /**
     * Substring test on the whole absolute path: a file counts when the downloads folder name
     * appears anywhere in it, not only directly inside that folder.
     */
    public boolean isDonwloaded(final File file) {
        return file.getAbsolutePath().contains(Const.DOWNLOADS_FOLDER);
    }

}
