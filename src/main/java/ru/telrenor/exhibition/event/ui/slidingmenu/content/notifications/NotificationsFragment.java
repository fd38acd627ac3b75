/*
 * Lists announcement messages in an expandable list with two groups, unread first and read second,
 * each loaded from DbHelper when the view is created. Tapping a message reads the AnnounceInfo
 * that getChildView stored as the row's tag, then opens MessageDetailFragment with its id, which
 * marks that message read. The static helpers expose the menu visibility flag from the event info
 * and the unread count from the database, so they need no fragment instance.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.notifications;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.telrenor.exhibition.event.model.AnnounceInfo;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.mea.medlab2018.R;

public class NotificationsFragment extends BaseItemFragment {
	private static int mItemName = R.string.item_notifications;
	private static int mItemIcon = R.drawable.ic_menu_notifications;
	private static int mItemIconSmall = R.drawable.ic_menu_notifications_small;
	
	public static boolean isVisibleForUser() {
		return getEventInfo().contentVisibility.getNotifications();
	}
	
	private NotificationsListAdapter mAdapter;
	
	public static int getItemCounter(Context context) {
		return DbHelper.countUnreadMessages(context);
	}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the root's layout parameters from the XML are not applied
		// against the container.
		View out = inflater.inflate(R.layout.slidingmenu_notifications, null);
		
		ExpandableListView list = (ExpandableListView)out.findViewById(R.id.notifications_list);
		
		// Flag 0 loads unread messages and 1 loads read ones. The lists are snapshots, so a
		// message read in the detail screen moves between groups only when this view is created
		// again.
		ArrayList<AnnounceInfo> unreadMessages = DbHelper.getAllMessages(getActivity(), 0);
		ArrayList<AnnounceInfo> readMessages = DbHelper.getAllMessages(getActivity(), 1);
		
		mAdapter = new NotificationsListAdapter(getActivity(), unreadMessages, readMessages);
		list.setAdapter(mAdapter);
		
		list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// The tag is the message set by getChildView for this row, so no position-to-list
				// lookup is needed here.
				AnnounceInfo message = (AnnounceInfo)v.getTag();
				MessageDetailFragment item = new MessageDetailFragment();
				Bundle args = new Bundle();
				args.putInt("msg_id", message.id);
				item.setArguments(args);
				((SlidingMenuActivity)getActivity()).putContentOnTop(item);
				// Returning true marks the click as handled.
				return true;
			}
		});
		
		return out;
	}
	
	/**
	 * An inner, non-static class, so it can use the fragment's getString and getResources for
	 * labels and colors.
	 */
	public class NotificationsListAdapter extends BaseExpandableListAdapter {
		
		/**
		 * Group positions follow this array: 0 is unread and 1 is read. Every method below treats
		 * any position other than 0 as the read group.
		 */
		int[] headers = new int[] { R.string.notifications_unread, R.string.notifications_read };
		
		ArrayList<AnnounceInfo> mUnreadList;
		ArrayList<AnnounceInfo> mReadList;
		Context mContext;
		
		public NotificationsListAdapter(Context context, ArrayList<AnnounceInfo> unread, ArrayList<AnnounceInfo> read) {
			mContext = context;
			mUnreadList = unread;
			mReadList = read;
		}
		
	    public Object getChild(int groupPosition, int childPosition) {
	    	if (groupPosition == 0) return mUnreadList.get(childPosition);
	    	return mReadList.get(childPosition);
	    }
	
	    /**
	     * All children share id 0, which is consistent with hasStableIds returning false.
	     */
	    public long getChildId(int groupPosition, int childPosition) { return 0; }
	
	    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
	        View view;
	        // Recycled rows are reused and fully rebound below, so no stale text or color remains.
	        if (convertView != null) {view = convertView;} 
	        else {view = View.inflate(mContext, R.layout.list_item_notification, null);}
	        
			ArrayList<AnnounceInfo> list = (groupPosition == 0) ? mUnreadList : mReadList;
	        AnnounceInfo message = list.get(childPosition);

	        TextView textView = (TextView)view.findViewById(R.id.notification_date);
			textView.setText(Utils.formatDateHumanYear(Utils.parseDateTimeMinute(message.date)));
			
			textView = (TextView)view.findViewById(R.id.notification_list_title);
	        textView.setText(message.title);
	        
	        ImageView imgView = (ImageView)view.findViewById(R.id.notification_icon);
	        // Row styling follows the message's own isUnread flag rather than its group. Both
	        // branches use the same blank icon and differ only in title color: orange for unread,
	        // black for read.
	        if (message.isUnread) {
	        	imgView.setImageResource(R.drawable.blank_image);
	        	textView.setTextColor(getResources().getColor(R.color.specific_orange));
	        } else {
	        	imgView.setImageResource(R.drawable.blank_image);
	        	textView.setTextColor(Color.BLACK);
	        }
	        // Stored so the fragment's child click listener can recover the message.
	        view.setTag(message);
			
	        return view;
	    }
	
	
	    public int getChildrenCount(int groupPosition) {
	    	return groupPosition == 0 ? mUnreadList.size() : mReadList.size(); 
	    }
	    
	    
	
	    public Object getGroup(int groupPosition) {
	        // Appends the live count to the group label. For example, three unread messages give
	        // the unread header string followed by " (3)".
	        return getString(headers[groupPosition]) + " (" + getChildrenCount(groupPosition) + ")";
	    }
	
	    public int getGroupCount() {
	        return headers.length;
	    }
	
	    public long getGroupId(int groupPosition) { return groupPosition; }
	
	    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
	        // A new group view is inflated on every call, ignoring convertView, so the icons and
	        // colors always match the current expanded state.
	        View view = View.inflate(mContext, R.layout.notifications_list_group, null);
	        
	        TextView textView = (TextView)view.findViewById(R.id.notifications_group_title);
	        ImageView imgView = (ImageView)view.findViewById(R.id.notification_group_icon);
	        ImageView imgPlus = (ImageView)view.findViewById(R.id.notification_group_plus);
	        
	        textView.setText((String)getGroup(groupPosition));
	        
	        // The unread header is black text on light gray with red plus or minus icons. The read
	        // header inverts this to white on orange.
	        if (groupPosition == 0) {
	        	imgView.setImageResource(R.drawable.ic_notification_new);
	        	imgPlus.setImageResource(isExpanded ? R.drawable.ic_minus_red : R.drawable.ic_notifications_plus_red);
	        	textView.setTextColor(Color.BLACK);
	        	view.setBackgroundColor(getResources().getColor(R.color.light_gray));
	        	
	        } else {
	        	imgView.setImageResource(R.drawable.ic_notification_read);
	        	imgPlus.setImageResource(isExpanded ? R.drawable.ic_notifications_minus_white : R.drawable.ic_plus_white);
	        	textView.setTextColor(Color.WHITE);
	        	view.setBackgroundColor(getResources().getColor(R.color.specific_orange));
	        }
	        
	        return view;
	    }
	
	    public boolean hasStableIds() { return false; }
	
	    public boolean isChildSelectable(int groupPosition, int childPosition) { return true; }
		
	}
	
}
