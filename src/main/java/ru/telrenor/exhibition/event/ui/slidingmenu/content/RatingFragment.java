/*
 * Shows the current user's rating row above a top-ten list, each row giving name, job title,
 * company, score, rank and photo. fillView builds both parts from the cached event info once when
 * the view is created and again each time the rating update requested in onStart calls back. When
 * the user appears in the top ten, that row is drawn in inverted colors and the separate my_rating
 * section is hidden.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.model.RatingInfo;
import ru.telrenor.exhibition.event.model.RatingResponseInfo;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.utils.ImageLoader;
import ru.telrenor.mea.medlab2018.R;

public class RatingFragment extends BaseItemFragment {

    static final long BILLION = (long) 1e9;
    static final long MILLION = (long) 1e6;
    private static int mItemName = R.string.item_rating;
    private static int mItemIcon = R.drawable.ic_menu_rating;
    private static int mItemIconSmall = R.drawable.ic_menu_rating_small;
    ImageLoader imgLoader;

    public static boolean isVisibleForUser() {
        if (!getEventInfo().contentVisibility.getRating()) {
            return false;
        }

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View out = inflater.inflate(R.layout.rating_fragment, null);

        imgLoader = EventApplication.getInstance().getImageLoader();

        // Fills from the event info already cached; onStart refreshes it afterwards.
        fillView(out);

        return out;
    }

    void fillView(View out) {
        // Only the user's id is used, to find their row among the top ten.
        ContactInfo me = getUserInfo().me;
        RatingResponseInfo ratingInfo = getEventInfo().ratingInfo;

        // doClear true replaces the user's previous row, so refilling never stacks duplicates.
        addItem(out, ratingInfo.me, R.id.my_rating_wrapper, true, false);

        int i = 0;
        // Shown again on each fill, so it is hidden only when the current top ten holds the user.
        out.findViewById(R.id.my_rating).setVisibility(View.VISIBLE);
        // The top wrapper is cleared here too, so an empty top10 leaves no earlier rows in place.
        ((ViewGroup) out.findViewById(R.id.top_rating_wrapper)).removeAllViews();
        for (RatingInfo info : ratingInfo.top10) {
            // The user's row is recognised by matching the rating id against the user's contact
            // id.
            boolean doInvert = info.id == me.id;
            addItem(out, info, R.id.top_rating_wrapper, i == 0, doInvert);

            if (doInvert) {
                out.findViewById(R.id.my_rating).setVisibility(View.GONE);
            }

            i++;
        }
    }

    /**
     * Adds one rating row to the container with the given id, first emptying that container when
     * doClear is set. doInvert swaps the palette: normally black text on white with a red score,
     * inverted white text and score on a red background. The rank text uses the background color
     * and sits on the matching star icon.
     */
    void addItem(View out, RatingInfo info, int id, boolean doClear, boolean doInvert) {
        if (doClear) {
            ((ViewGroup) out.findViewById(id)).removeAllViews();
        }

        // generate colors
        int primaryColor = doInvert ? Color.WHITE : Color.BLACK;
        int secondaryColor = doInvert ? getResources().getColor(R.color.specific_red) : Color.WHITE;
        int accentColor = doInvert ? Color.WHITE : getResources().getColor(R.color.specific_red);
        int starIcon = doInvert ? R.drawable.ic_rating_star_white : R.drawable.ic_rating_star_red;

        View itemView = View.inflate(getActivity(), R.layout.rating_item, null);
        itemView.setBackgroundColor(secondaryColor);

        setText(itemView, R.id.rating_name, info.getFullName(), primaryColor);
        setText(itemView, R.id.rating_job_title, info.job_title, primaryColor);
        setText(itemView, R.id.rating_company, info.company_name, primaryColor);
        setText(itemView, R.id.rating_score, formatScore(info.score), accentColor);
        setText(itemView, R.id.rating_rank, info.rank, secondaryColor);
        ((TextView) itemView.findViewById(R.id.rating_rank)).setBackgroundResource(starIcon);

        ImageView photo = (ImageView) itemView.findViewById(R.id.photo);
        // The placeholder and a null tag are set first so a row never shows a photo left from
        // before. Only values starting with "http" are sent to the image loader.
        photo.setImageResource(R.drawable.ic_profile_no_photo);
        photo.setTag(null);
        if (info.photo != null && info.photo.startsWith("http")) {
            photo.setTag(info.photo);
            imgLoader.DisplayImage(info.photo, R.drawable.ic_profile_no_photo, photo);
        }

        ((ViewGroup) out.findViewById(id)).addView(itemView);
    }

    /**
     * A null value shows as empty text; anything else is shown through toString(), which is how a
     * non-string rank or score is printed.
     */
    void setText(View item, int id, Object text, int color) {
        TextView view = (TextView) item.findViewById(id);
        view.setText(text == null ? "" : text.toString());
        view.setTextColor(color);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The callback refills the current view. If it runs after the view is gone, getView()
        // returns null, and the resulting exception is logged rather than thrown.
        getApiService().getRatingUpdate(new Runnable() {
            @Override
            public void run() {
                try {
                    fillView(getView());
                }
                catch (Exception e) {
                    Log.e("SBE/Rating", e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Plain decimal with no grouping or units; for example, 1500000 gives "1500000".
     */
    String formatScore(long score) {
        return String.valueOf(score);
    }
}
