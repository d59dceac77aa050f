/*
 * Each instance lists one kind of file, chosen by the type in its arguments: images or videos from
 * Const.WHATSAPP_STATUS_DIR, or both kinds from Const.DOWNLOADS_FOLDER, all under external
 * storage. setAdapterList reads the list on the main thread when the view is created and on every
 * resume, and only while read permission is held. Listing images or videos also marks every listed
 * file as viewed through Viewed.
 */
package pririzo.statussaver.ui.main;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pririzo.statussaver.Const;
import pririzo.statussaver.R;
import pririzo.statussaver.Viewed;

/**
 * Shows a grid of status images, status videos or downloaded files.
 */
public class StatusFragment extends Fragment {

    /**
     * Types match the pager positions used by SectionsPagerAdapter.
     */
    public static final int IMAGES = 0;
    public static final int VIDEOS = 1;
    public static final int DOWNLOADS = 2;

    private StatusAdapter adapter;
    private RecyclerView recyclerView;

    private int type;

    /**
     * The framework recreates fragments through this public no-argument constructor, which is why
     * the type travels in arguments.
     */
    public StatusFragment() {

    }

    private FileFilter imageFilter = new FileFilter() {
        public boolean accept(File file) {
            return file.getName().toLowerCase().endsWith("jpg");
        }
    };

    /**
     * Unlike the jpg test, this suffix test is case-sensitive: "clip.mp4" passes, "CLIP.MP4" does
     * not.
     */
    private FileFilter videoFilter = new FileFilter() {
        public boolean accept(File file) {
            return file.getName().endsWith("mp4");
        }
    };

    private FileFilter allFilter = new FileFilter() {
        public boolean accept(File file) {
            return file.getName().toLowerCase().endsWith("jpg") || file.getName().endsWith("mp4");
        }
    };

    public BaseActivity baseActivity() {
        return (BaseActivity) getActivity();
    }

    public static StatusFragment newInstance(int type) {
        StatusFragment fragment = new StatusFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        fragment.setArguments(bundle);

        return fragment;
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments type stays 0, which is IMAGES.
            type = getArguments().getInt("type");
        }

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.status_fragment, container, false);

        // set up the RecyclerView
        recyclerView = root.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new NGridLayoutManager(getActivity(), 3));
        adapter = new StatusAdapter((BaseActivity) getActivity(), type);
        recyclerView.setAdapter(adapter);
        // Runs after the adapter is attached; before onCreateView the adapter is null and
        // setAdapterList does nothing.
        setAdapterList();

        return root;
    }

    public void setAdapterList() {
        // Without read permission nothing is loaded and the grid keeps its previous list, empty at
        // first.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                adapter != null) {
            if (type == IMAGES) {
                List<File> list = readImages();
                viewFiles(list);
                adapter.setList(list);
            } else if (type == VIDEOS) {

                List<File> list = readVideos();
                viewFiles(list);
                adapter.setList(list);
            } else {
                // Downloaded files are listed but not marked as viewed.
                adapter.setList(readDownloads());
            }

            adapter.notifyDataSetChanged();
        }

    }

    private void viewFiles(List<File> list) {
        Viewed viewed = new Viewed(getActivity());
        for (File f : list) {
            viewed.view(f);
        }
    }

    private List<File> readImages() {
        final File folder = new File(Environment.getExternalStorageDirectory(), Const.WHATSAPP_STATUS_DIR);
        // listFiles returns null when the folder is missing or not a directory, giving an empty
        // list.
        if (folder.listFiles() == null) {
            return Collections.emptyList();
        }
        // Arrays.asList wraps the array as a fixed-size list in whatever order listFiles returns,
        // which is not sorted.
        return Arrays.asList(folder.listFiles(imageFilter));
    }

    private List<File> readVideos() {
        final File folder = new File(Environment.getExternalStorageDirectory(), Const.WHATSAPP_STATUS_DIR);
        if (folder.listFiles() == null) {
            return Collections.emptyList();
        }
        return Arrays.asList(folder.listFiles(videoFilter));
    }

    private List<File> readDownloads() {
        final File folder = new File(Environment.getExternalStorageDirectory(), Const.DOWNLOADS_FOLDER);

        // Creates the downloads folder on first use so the tab can list it.
        if (!folder.exists()) {
            folder.mkdir();
        }
        if (folder.listFiles() == null) {
            return Collections.emptyList();
        }
        return Arrays.asList(folder.listFiles(allFilter));

    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloading on resume picks up copies saved or deleted in ViewStatusActivity.
        setAdapterList();

    }


}
