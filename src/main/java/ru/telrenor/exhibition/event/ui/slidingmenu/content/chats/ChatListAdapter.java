/*
 * Renders a list of chats as rows and narrows that list by a search string. The ArrayAdapter base
 * keeps the full list passed to the constructor, while getView, getCount and getItem read mList.
 * The Filter's performFiltering scans the base list through applyFilters, and publishResults puts
 * the matches into mList. Highlighting is separate: setHighlight stores a substring that getView
 * looks for in each lowercased title and colours. The layout, user id, checkbox mode and checked
 * ids should be set before rows are drawn, because getView reads all of them on every call.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.chats;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ChatInfo;
import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.utils.ImageLoader;
import ru.telrenor.mea.medlab2018.R;

class ChatListAdapter extends ArrayAdapter<ChatInfo> implements Filterable {
    /**
     * Lowercased filter constraint, written by performFiltering just before applyFilters reads it.
     */
    String text = "";

    private String mHighlightText = "";
    /**
     * Ids of the chats whose checkbox is shown as checked in checkbox mode; setCbIds assigns the
     * caller's set itself, so the caller's later changes show on the next redraw.
     */
    HashSet<Integer> cbIds = new HashSet<Integer>();

    /**
     * Layout inflated for new rows; it must contain every view id getView looks up, including the
     * avatar, job title and company views used for personal chats.
     */
    int mLayoutId = R.layout.personal_chat_item;
    /**
     * Id of the viewing user, passed to ChatInfo for titles, the personal-chat test, the opponent
     * lookup and unread counts.
     */
    int mUserId = 0;
    boolean mCheckboxVisible = false;

    /**
     * Rows currently shown; it starts as the constructor's list and is replaced by the filter's
     * result list after each filtering pass.
     */
    List<ChatInfo> mList;

    public ChatListAdapter(Context context, ArrayList<ChatInfo> chats) {
        super(context, R.layout.personal_chat_item, chats);
        mList = chats;
    }

    public void setCbIds(HashSet<Integer> ids) {
        cbIds = ids;
    }

    public void setLayout(int layoutId) {
        mLayoutId = layoutId;
    }

    public void setUserId(int userId) { mUserId = userId; }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // Recycled rows are reused as they are, which is why the checkbox, counter and icon
        // branches below set visibility and images on both sides.
        if (convertView != null) {
            view = convertView;
        } else {
            view = View.inflate(getContext(), mLayoutId, null);
        }
        ChatInfo chat = mList.get(position);

        String title = chat.preferredTitle(mUserId);
        Spannable titleText = new SpannableString(title);

        if(TextUtils.isEmpty(mHighlightText) == false) {
            // The match is searched for in the lowercased title and coloured from index i for the
            // highlight's length; e.g. title "Team Chat" with highlight "chat" gives i = 5 and
            // colours characters 5 to 9.
            int i = title.toLowerCase().indexOf(mHighlightText);
            if(i != -1) {
                titleText.setSpan(new ForegroundColorSpan(view.getResources().getColor(R.color.specific_green)), i, i+mHighlightText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        ((TextView) view.findViewById(R.id.chat_name)).setText(titleText);

        boolean personalChat = false;
        // A chat counts as personal only when both its is_personal flag and isPersonal for this
        // user hold; only then are the avatar and the contact lines filled.
        if(chat.is_personal && chat.isPersonal(mUserId)) {
            personalChat = true;
        }
        if(personalChat) {
            ImageView user_icon = (ImageView)view.findViewById(R.id.chat_avatar);

            int contact_id = chat.getOpponent(mUserId);
            // The opponent's contact is looked up in the event data; if it is not found, job title
            // and company are blanked and the default avatar stays.
            ContactInfo contact = EventApplication.getInstance().getEventInfo().findContactById(contact_id);
            String url = "";

            if(contact == null) {
                ((TextView) view.findViewById(R.id.chat_job_title)).setText("");
                ((TextView) view.findViewById(R.id.chat_company)).setText("");
            } else {
                ((TextView) view.findViewById(R.id.chat_job_title)).setText(contact.job_title);
                ((TextView) view.findViewById(R.id.chat_company)).setText(contact.company_name);
            }
            // The default avatar is set first so a recycled row does not keep the previous row's
            // photo; only URLs starting with http go to the loader, which gets the URL as the
            // view's tag.
            user_icon.setImageResource(R.drawable.ic_profile_no_photo);
            if(contact != null) {
                url = contact.photo_url;
            }
            if(TextUtils.isEmpty(url) == false && url.startsWith("http")) {
                ImageLoader imgLoader = EventApplication.getInstance().getImageLoader();
                user_icon.setTag(url);
                imgLoader.DisplayImage(url, R.drawable.ic_profile_no_photo, user_icon);
            }

            // Moderator chats get a fixed icon set after the loader call, replacing the avatar.
            if(chat.with_moderator == true) {
                user_icon.setImageResource(R.drawable.ic_tray_notification);
            }
        }
        TextView counter = (TextView) view.findViewById(R.id.message_counter);
        int unreadCount = chat.getUnreadCount(mUserId);
        // Counts below 100 are printed as numbers and 100 or more show a fixed symbol instead;
        // e.g. 7 gives "7" and 250 gives the symbol.
        counter.setText(unreadCount < 100 ? String.valueOf(unreadCount) : "\u221E");

        ImageView chatIcon = (ImageView) view.findViewById(R.id.chat_messages_bg_icon);
        // Zero unread hides the counter; the background icon depends on both unread state and
        // personal versus group, which gives four possible icons.
        if (unreadCount == 0) {
            counter.setVisibility(View.GONE);
            if (!personalChat) {
                chatIcon.setImageResource(R.drawable.ic_chat_empty);
            } else {
                chatIcon.setImageResource(R.drawable.ic_chat_alone_personal);
            }
        } else {
            counter.setVisibility(View.VISIBLE);
            if(!personalChat) {
                chatIcon.setImageResource(R.drawable.ic_chat_group_new_messages);
            } else {
                chatIcon.setImageResource(R.drawable.ic_chat_new_messages);
            }
        }
        // Checkbox mode replaces the chat icon with a checkbox whose state comes from cbIds.
        if (mCheckboxVisible) {
            CheckBox cb = (CheckBox)view.findViewById(R.id.chat_checkbox);
            cb.setChecked( cbIds.contains(chat.id) );
            cb.setVisibility(View.VISIBLE);
            view.findViewById(R.id.chat_icon).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.chat_checkbox).setVisibility(View.GONE);
            view.findViewById(R.id.chat_icon).setVisibility(View.VISIBLE);
        }
        // The row tag holds the chat id, which the group delete screen reads back when an item is
        // clicked.
        view.setTag(chat.id);
        view.setFocusable(false);
        return view;
    }

    public Filter getFilter() {
        return new Filter() {
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the Filter's worker thread; the constraint is lowercased so that
                // matching ignores case.
                ChatListAdapter.this.text = constraint.toString().toLowerCase();
                List<ChatInfo> chats = applyFilters();
                FilterResults results = new FilterResults();
                results.count = chats.size();
                results.values = chats;
                return results;
            }

            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Swaps in the shown list on the UI thread; the full list in the base adapter is
                // untouched, so a shorter constraint later can bring rows back.
                mList = (List<ChatInfo>) results.values;
                notifyDataSetChanged();
            }
        };
    }
    /**
     * Only the colouring changes; the set of rows stays as the last filtering pass left it.
     */
    public void setHighlight(String text) {
        mHighlightText = text;
        notifyDataSetChanged();
    }

    public int getCount() {
        return mList.size();
    }

    public ChatInfo getItem(int position) {
        return mList.get(position);
    }

    /**
     * Size of the full list held by the ArrayAdapter base, not of the filtered mList.
     */
    private int getOriginalCount() {
        return super.getCount();
    }

    /**
     * Builds a new list of the chats whose lowercased preferred title contains text, kept in the
     * original order; when nothing matches, the list is empty.
     */
    List<ChatInfo> applyFilters() {
        List<ChatInfo> filtered = new ArrayList<ChatInfo>();

        for (int i = 0; i < getOriginalCount(); i++) {
            ChatInfo chat = super.getItem(i);
            if (chat.preferredTitle(mUserId).toLowerCase().contains(text)){
                filtered.add(chat);
            }
        }
        return filtered;
    }

    /**
     * Takes effect on the next redraw, since no notifyDataSetChanged is issued here.
     */
    public void setCheckboxVisibility (boolean isVisible) {
        mCheckboxVisible = isVisible;
    }
}
