/*
 * Shows one event map, picked by the "map_position" argument, as a zoomable image. For an http URL
 * it downloads the file on a background AsyncTask. On completion it hides the stub view and loads
 * the file into the image view. Exceptions raised while updating the views are logged, not thrown.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.maps;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.Map;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.utils.SubsamplingScaleImageView;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.medlab2018.R;

public class MapViewFragment extends BaseItemFragment {

    private static int mItemName = R.string.item_map;
    private static int mItemIcon = R.drawable.ic_menu_map;
    private static int mItemIconSmall = R.drawable.ic_menu_map_small;

    /**
     * The screen is shown only when the event's content-visibility settings enable maps.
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

        // The fragment must be created with an int "map_position" that indexes into the event's
        // map list. Otherwise List.get throws.
        Map map = ea.getEventInfo().maps.get(getArguments().getInt("map_position"));

        // When the URL is missing or not http, nothing is downloaded and the layout stays in its
        // initial state.
        if (map.getUrl() != null && map.getUrl().startsWith("http")) {
            new ImageDownloadTask().execute(map.getUrl());
        }

        return view;
    }

    class ImageDownloadTask extends AsyncTask<String, Void, File> {

        @Override
        protected File doInBackground(String... params) {
            // The shared photo download: null on failure, and onPostExecute's catch then keeps the
            // stub shown.
            return ViewUtils.getBitmap(params[0], EventApplication.getAppContext());
        }

        @Override
        protected void onPostExecute(File file) {
            try {
                // getView() can be null if the fragment's view was destroyed before the download
                // finished. The catch below absorbs the resulting exception.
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
