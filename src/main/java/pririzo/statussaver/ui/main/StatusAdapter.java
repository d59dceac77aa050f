/*
 * Binds a list of status files to grid rows: files ending in jpg are loaded by Picasso, others get
 * a play icon and a video thumbnail made on a background thread and posted back to the main
 * thread. Each row remembers its bound file so late thumbnails for a recycled row are dropped.
 * Tapping a row opens ViewStatusActivity with that file and sometimes also a rate or share dialog.
 */
package pririzo.statussaver.ui.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import pririzo.statussaver.R;
import pririzo.statussaver.RateLib;
import pririzo.statussaver.ViewStatusActivity;

public class StatusAdapter extends RecyclerView.Adapter<StatusAdapter.ViewHolder> {

    /**
     * Main-thread handler through which finished thumbnails reach the views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so thumbnails are decoded one at a time in the order rows were bound.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    private List<File> list = new ArrayList<>();
    private LayoutInflater mInflater;
    private BaseActivity activity;
    private int type;

    public StatusAdapter(BaseActivity activity, int type) {
        this.mInflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.type = type;
    }


    /**
     * Replaces the list reference without notifying; the caller must call notifyDataSetChanged
     * afterwards, as StatusFragment does. A null list shows zero rows.
     */
    public void setList(List<File> list) {
        this.list = list;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.status_row, parent, false);
        return new ViewHolder(view);
    }

    // binds the file's preview to each row
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final File f = list.get(position);
        // Set before any loading starts so a thumbnail posted for an earlier bind can compare
        // against it.
        holder.boundFile = f;
        if (f.getName().toLowerCase().endsWith("jpg")) {
            holder.playIcon.setVisibility(View.GONE);
            Picasso.get().load(f).noFade().into(holder.image);
        } else {
            holder.playIcon.setVisibility(View.VISIBLE);
            // An image still loading for this row's earlier file must not land on it.
            Picasso.get().cancelRequest(holder.image);
            executor.execute(new Runnable() {
                public void run() {
                    final Bitmap bMap = ThumbnailUtils.createVideoThumbnail(f.getAbsolutePath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
                    // createVideoThumbnail returns null when it cannot decode the file; then
                    // nothing is posted and the row keeps its current image.
                    if (bMap != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Dropped when the row was bound to another file meanwhile.
                                if (f.equals(holder.boundFile)) {
                                    holder.image.setImageBitmap(bMap);
                                }
                            }

                        });
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        if (list == null) {
            return 0;
        }
        return list.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView image;
        ImageView playIcon;
        /**
         * The file last bound to this row.
         */
        File boundFile;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            playIcon = itemView.findViewById(R.id.play_icon);
            image.setOnClickListener(this);
            playIcon.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getLayoutPosition maps the tapped row back to its file in the current list.
            final File file = list.get(getLayoutPosition());
            Intent i = new Intent(activity, ViewStatusActivity.class);
            i.putExtra("file", file);
            activity.startActivity(i);

            Random random = new Random();
            // One tap in three on average brings up a dialog, split evenly between the two, so
            // each appears about once per six taps.
            if (random.nextInt(3) == 0) {
                if (random.nextBoolean()) {
                    RateLib.openRateDialogSingleTime(activity);
                } else {
                    activity.openShareDialog();
                }
            }
        }
    }


}
