/*
 * Lists the device's image folders vertically, with an all-photos entry first, and passes a tapped
 * folder's name to the hosting BackgroundChooserActivity. onViewCreated wires up the RecyclerView
 * and registers a listener with the shared MediaImageLoader before it starts a load. When images
 * arrive, the listener fills an ordered map and hands the grouped folders to the adapter.
 * onDestroyView unregisters the listener, so the loader no longer calls into this fragment once
 * its view is gone.
 */
package garteto.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renlenex.gifsart.R;
import com.renlenex.gifsart.model.ImageData;
import com.renlenex.gifsart.model.ImageFolder;
import com.renlenex.gifsart.ui.activity.BackgroundChooserActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import garteto.adapter.FolderAdapter;
import garteto.listener.RecyclerItemClickListener;
import garteto.util.MediaImageLoader;

public class AllPhotosFragment extends Fragment {
    /**
     * Insertion order is kept, so the all-photos key, put first, leads the list and the loader's
     * buckets follow in the order they come back.
     */
    private Map<String, List<ImageData>> folders = new LinkedHashMap<String, List<ImageData>>();
    private MediaImageLoader loader;
    private FolderAdapter adapter;
    private MediaImageLoader.GalleryListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_allphotos, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView rv = (RecyclerView) view.findViewById(R.id.image_folders_recyclerview);

        rv.addOnItemTouchListener(new RecyclerItemClickListener(getActivity()) {
            @Override
            public void onItemClick(View view, int position) {
                // The host must be a BackgroundChooserActivity; any other activity makes this cast
                // throw a ClassCastException.
                String bucketName = adapter.getFolder(position).getFolderName();
                ((BackgroundChooserActivity) getActivity()).loadFolder(bucketName);
            }
        });

        rv.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        loader = MediaImageLoader.getInstance();
        adapter = new FolderAdapter(getActivity());
        rv.setAdapter(adapter);

        listener = new MediaImageLoader.GalleryListener() {
            @Override
            public void onImagesLoaded(ArrayList<ImageData> imageDatas) {
                // The all-photos entry holds every loaded image. The per-bucket lists come from
                // the loader's own grouping.
                folders.put(getActivity().getString(R.string.label_all_photos), imageDatas);
                // putAll replaces an existing key, so a bucket whose name equals the all-photos
                // label would overwrite that entry.
                folders.putAll(new LinkedHashMap<String, List<ImageData>>(loader.getImagesByBucket()));
                adapter.addFolders(ImageFolder.groupByFolder(folders));
            }
        };

        // The listener is registered before loading starts, so it is in place when results are
        // delivered.
        MediaImageLoader.getInstance().addListener(listener);
        // Clearing before each load makes a recreated view start from an empty map rather than
        // adding to old folders.
        folders.clear();
        loader.loadImages(getActivity().getLoaderManager(), false);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MediaImageLoader.getInstance().removeListener(listener);
    }
}
