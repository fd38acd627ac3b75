package ru.telrenor.exhibition.event.ui.slidingmenu.content.maps;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.Map;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.utils.FileCache;
import ru.telrenor.exhibition.event.utils.SubsamplingScaleImageView;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.mea.medlab2018.R;

public class MapViewFragment extends BaseItemFragment {

    private static int mItemName = R.string.item_map;
    private static int mItemIcon = R.drawable.ic_menu_map;
    private static int mItemIconSmall = R.drawable.ic_menu_map_small;
    FileCache fileCache;

    /**
     * Shares the maps visibility flag with MapsFragment, so both screens show or hide together.
     */
    public static boolean isVisibleForUser() {
        return getEventInfo().contentVisibility.getMaps();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_one_map, null);
        EventApplication ea = (EventApplication) getActivity()
                .getApplication();

        ViewGroup mapList = (ViewGroup) view.findViewById(R.id.mapList);

        Map map = ea.getEventInfo().maps.get(getArguments().getInt("map_position"));

        fileCache = new FileCache(getActivity());
        // Only http or https URLs are downloaded; any other value leaves the stub visible.
        if (map.getUrl() != null && map.getUrl().startsWith("http")) {
            new ImageDownloadTask().execute(map.getUrl());
        }

        return view;
    }

    private File getBitmap(String url) {

        // The cache file keyed by URL doubles as the download target, so a second open reads it
        // without network access.
        File f = fileCache.getFile(url);

        if (!f.exists()) {
            try {
                // Only the last path segment is encoded, so a file name with spaces or non-ASCII
                // characters works while the slashes and host stay intact.
                String[] parts = url.split("/");
                parts[parts.length - 1] = Uri.encode(parts[parts.length - 1]);
                URL imageUrl = new URL(TextUtils.join("/", parts));
                HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                // 30 second connect and read limits keep a stalled server from holding the
                // background thread indefinitely.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                InputStream is = conn.getInputStream();
                OutputStream os = new FileOutputStream(f);
                try {
                    Utils.CopyStream(is, os);
                } finally {
                    os.close();
                    is.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // A partly written file is deleted, so the next open downloads the map again.
                f.delete();
                // Returning null signals failure; onPostExecute then throws on
                // file.getAbsolutePath() and the catch logs it, leaving the stub shown.
                f = null;
            }
        }


        return f;
    }

    class ImageDownloadTask extends AsyncTask<String, Void, File> {

        @Override
        protected File doInBackground(String... params) {
            return getBitmap(params[0]);
        }

        @Override
        protected void onPostExecute(File file) {
            try {
                // Runs after the download, when the fragment may already be detached; getView()
                // can then be null and the catch absorbs the failure.
                SubsamplingScaleImageView iv = (SubsamplingScaleImageView) MapViewFragment.this.getView().findViewById(R.id.singleMapImage);
                MapViewFragment.this.getView().findViewById(R.id.map_stub).setVisibility(View.GONE);
                iv.setVisibility(View.VISIBLE);
                iv.setImageFile(file.getAbsolutePath());
            } catch (Exception ex) {
                Log.e("SBE/MapView", ex.getMessage(), ex);
            }
        }
    }
}
