/*
 * Builds a scrolling list with one collapsible row per map in the event info. Each row has a
 * title, an arrow toggle and a picture. Pictures with http URLs are loaded through the shared
 * large-image loader, using the map icon as a placeholder. Other pictures just show that icon.
 * Tapping a row shows or hides its picture and flips the arrow. Tapping the picture opens it full
 * screen, using the URL kept in the view's tag.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.Map;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.utils.ImageLoader;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.medlab2018.R;

public class MapsFragment extends BaseItemFragment {

    private static int mItemName = R.string.item_maps;
    private static int mItemIcon = R.drawable.ic_menu_map;
    private static int mItemIconSmall = R.drawable.ic_menu_map_small;

    /**
     * Shares the same maps visibility flag as the single-map screen.
     */
    public static boolean isVisibleForUser() {
        return getEventInfo().contentVisibility.getMaps();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_maps, null);
        EventApplication ea = (EventApplication) getActivity()
                .getApplication();

        ViewGroup mapList = (ViewGroup) view.findViewById(R.id.mapList);
        ImageLoader imgLoader = EventApplication.getInstance().getLargeImageLoader();

        for (int i = 0; i < ea.getEventInfo().maps.size(); i++) {
            Map map = ea.getEventInfo().maps.get(i);
            // A new row is inflated on every pass. img and imgToggle are final per iteration, so
            // each row's listeners act only on that row's own views.
            final View mapItem = inflater.inflate(R.layout.map_item, null);
            ((TextView) mapItem.findViewById(R.id.mapTitle)).setText(map
                    .getTitle());
            final ImageView
                    imgToggle = (ImageView) mapItem.findViewById(R.id.mapToggle);
            final ImageView
                    img = (ImageView) mapItem.findViewById(R.id.mapPicture);
            // The tag is reset to null and set only for http URLs. The full-screen click handler
            // reads the URL from this tag.
            img.setTag(null);
            if (map.getUrl() != null && map.getUrl().startsWith("http")) {
                img.setTag(map.getUrl());
                // Any old bitmap is cleared before the loader runs, so only the placeholder or the
                // new image is shown.
                img.setImageBitmap(null);
                imgLoader.DisplayImage(map.getUrl(), R.drawable.ic_menu_map, img, ImageView.ScaleType.CENTER_CROP);
            } else {
                img.setImageResource(R.drawable.ic_menu_map);
            }

            img.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ViewUtils.showFullScreenPhoto(getActivity(), (String) v.getTag());
                }
            });

            mapList.addView(mapItem);
            // Each picture starts collapsed. The first tap on the row expands it and turns the
            // arrow downward.
            img.setVisibility(View.GONE);

            mapItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (img.getVisibility() == View.VISIBLE) {
                        img.setVisibility(View.GONE);
                        imgToggle.setImageResource(R.drawable.triangle_right_smaller);
                    } else {
                        img.setVisibility(View.VISIBLE);
                        imgToggle.setImageResource(R.drawable.triangle_down_smaller);
                    }
                }
            });
        }

        return view;
    }

}
