/*
 * Builds the single page that shows one programme entry inside a ListItemViewPager and turns user
 * actions on it into ProgramListAdapter callbacks. instantiateItem inflates the page through
 * initItemMain, which lays out the row from mItem, compares it with mPrevItem to decide dividers,
 * and attaches click handlers that call the listeners given through the setters. Each builder
 * reads the listener, padding, date, layout and previous-item fields when it runs, so those
 * setters must be called before the view is built. updateAdapter and switchFavouriteSession change
 * a view that has already been built, and every built view carries mItem as its tag.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.program;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ViewableScheduleItem;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.mea.medlab2018.R;

/**
 * Адаптер страниц для одного элемента списка программы
 * 
 * @see ListItemViewPager
 */
public class ListItemPagerAdapter extends PagerAdapter
{
	private final Context mContext;
	private final ViewableScheduleItem mItem;
	/**
	 * Always 1, because the constructor assigns the constant; getItemsNumber returns it.
	 */
	private final int mItemsNumber;
	private final LayoutInflater mInflater;
	private final boolean mFromFavourites;

	private ProgramListAdapter.OnSubitemsListener mOnSubitemsListener;
	private ProgramListAdapter.OnItemClickListener mOnItemClickListener;
	private ProgramListAdapter.OnReminderChangeListener mOnReminderChangeListener;
	private ProgramListAdapter.OnFavoriteChangeListener mOnFavoriteChangeListener;

	private boolean mZeroPadding = false;
	private boolean mNeedDate = false;

	static class CellViewHolder {
		public LinearLayout linearLayoutContent;
		public LinearLayout linearLayoutTypeIndicator;
		public ImageView imageViewShowReports;
		public TextView textViewTitle;
		public TextView textViewDescription;
		public TextView textViewTime;
		public TextView textViewPlace;
		public ImageView imageViewCheck;
		public View container;
	}

	public ListItemPagerAdapter(Context context,
								ViewableScheduleItem item,
								int items_number,
								boolean fromFavourites,
								ViewableScheduleItem prevItem)
	{
		mContext = context;
		mItem = item;
		// The items_number argument is not used; the count is fixed at 1, matching getCount.
		mItemsNumber = 1;
		mFromFavourites = fromFavourites;
		// The inflater comes from the context's system service and is reused by every builder
		// below.
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mPrevItem = prevItem;
	}

	public void setOnSubitemsListener(
			ProgramListAdapter.OnSubitemsListener onSubitemsListener)
	{
		this.mOnSubitemsListener = onSubitemsListener;
	}

	public void setOnItemClickListener(
			ProgramListAdapter.OnItemClickListener onItemClickListener)
	{
		this.mOnItemClickListener = onItemClickListener;
	}

	public void setOnReminderChangeListener(
			ProgramListAdapter.OnReminderChangeListener onReminderChangeListener)
	{
		this.mOnReminderChangeListener = onReminderChangeListener;
	}

	public void setOnFavoriteChangeListener(
			ProgramListAdapter.OnFavoriteChangeListener onFavoriteChangeListener)
	{
		this.mOnFavoriteChangeListener = onFavoriteChangeListener;
	}

	/**
	 * The item shown just above this one, or null for the first row; initItemMainSlots uses it for
	 * the timeslot header and initItemMain for the divider.
	 */
	ViewableScheduleItem mPrevItem;
	public void setPrevItem(ViewableScheduleItem mPrevItem) {
		this.mPrevItem = mPrevItem;
	}

	public int getItemsNumber()
	{
		return mItemsNumber;
	}

	@Override
	public int getCount()
	{
		return 1;
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		// instantiateItem returns the page view itself as its key, so comparing identities is
		// enough.
		return view == (View) object;
	}

	@Override
	public Object instantiateItem(View container, int position)
	{
		View view;
		// getCount is 1, so position is always 0 and the page is always the main row.
		view = initItemMain();
		
		((ListItemViewPager) container).addView(view, 0);
		return view;
	}

	@Override
	public void destroyItem(View container, int position, Object object)
	{
		((ListItemViewPager) container).removeView((View) object);
	}

	/**
	 * Applies the same swap as initItemMain's favourites-session case to an existing view: real
	 * content is hidden and the placeholder is shown, with null checks for layouts that lack
	 * either container.
	 */
	public void switchFavouriteSession(View view)
	{
		final LinearLayout linearLayoutMainContent = (LinearLayout) view.findViewById(R.id.linearLayoutMainContent);
		final LinearLayout linearLayoutMainContentDummy = (LinearLayout) view.findViewById(R.id.linearLayoutMainContentDummy);
		if (linearLayoutMainContent != null)
		{
			linearLayoutMainContent.setVisibility(View.GONE);
		}
		if (linearLayoutMainContentDummy != null)
		{
			linearLayoutMainContentDummy.setVisibility(View.VISIBLE);
		}
	}

	public void setZeroPadding(boolean zeroPadding)
	{
		mZeroPadding = zeroPadding;
	}

	public void setNeedDate(boolean needDate)
	{
		mNeedDate = needDate;
	}

	/**
	 * Used only by initItemMainSlots; initItemMain always inflates program_list_item_main.
	 */
	int mLayout = R.layout.program_list_item_simple;
	public void setLayout(int layout){
		mLayout = layout;
	}

	public View initItemMainSlots(){
		View view = mInflater.inflate(mLayout, null);
		((TextView) view.findViewById(R.id.report_title)).setText(mItem.title);

		// When hide_time is set, the time text and its icon are hidden together so no icon is left
		// without a value.
		if (!mItem.hide_time) {
			((TextView) view.findViewById(R.id.report_date_time)).setText(mItem.getTimeInterval());
		} else {
			(view.findViewById(R.id.report_date_time)).setVisibility(View.GONE);
			(view.findViewById(R.id.time_icon)).setVisibility(View.GONE);
		}

		// TextUtils.isEmpty also treats a null place as empty, so the place and its icon are
		// hidden in that case as well.
		if(!TextUtils.isEmpty(mItem.place)){
			((TextView) view.findViewById(R.id.report_place)).setText(mItem.place);
		} else {

			(view.findViewById(R.id.location_icon)).setVisibility(View.GONE);
			(view.findViewById(R.id.report_place)).setVisibility(View.GONE);
		}

		//Highlight items of the user's own workgroup
		if (mItem.isOwnWorkgroup(EventApplication.getInstance().getUserInfo().me)) {
			view.findViewById(R.id.info_wrapper).setBackgroundResource(R.drawable.poll_white_box);
		}	else
			view.findViewById(R.id.info_wrapper).setBackgroundResource(R.drawable.poll_grey_box);

		// The hour header appears only when the slot changes. For example, if the previous item
		// has slotTime 10 and this one has 10, the header is hidden; if this one has 11, it shows
		// "11:00".
		if(mPrevItem == null || mPrevItem.slotTime() != mItem.slotTime()) {
			((TextView) view.findViewById(R.id.report_timeslot)).setText(mItem.slotTime() + ":00");
		}else{
			view.findViewById(R.id.report_timeslot).setVisibility(View.GONE);
		}

		view.setTag(mItem);

		// Service rows and zero-padding rows get no click handler and lose the arrow; other rows
		// forward clicks only for non-session items when a listener is set.
		if(!mItem.is_service && !mZeroPadding) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!mItem.isSession && mOnItemClickListener != null) {
						mOnItemClickListener.onItemClick(v);
					}
				}
			});
		}else{
			view.findViewById(R.id.go_arrow).setVisibility(View.GONE);
		}



		return view;
	}
	
	public View initItemMain()
	{
		View view;
		
		view = mInflater.inflate(R.layout.program_list_item_main, null);
		// Zero padding removes the row's padding; initItemMainSlots also uses this flag to turn
		// off clicks.
		if (mZeroPadding){
			view.setPadding(0, 0, 0, 0);
		}

		if(mNeedDate)
		{
			final TextView dateView = (TextView) view
					.findViewById(R.id.textViewDate);
			dateView.setText(Utils.formatDateHumanEn(mItem.date));
			dateView.setVisibility(View.VISIBLE);
		}

		view.setTag(mItem);
		
		final LinearLayout linearLayoutMainContent = (LinearLayout) view.findViewById(R.id.linearLayoutMainContent);
		final LinearLayout linearLayoutMainContentDummy = (LinearLayout) view.findViewById(R.id.linearLayoutMainContentDummy);
		
		// In favourites, a session that is not selected shows only the placeholder container, and
		// none of the content setup below runs.
		if (mItem.isSession && mFromFavourites && !mItem.isSelected())
		{
			linearLayoutMainContent.setVisibility(View.GONE);
			linearLayoutMainContentDummy.setVisibility(View.VISIBLE);
		} else
		{
			linearLayoutMainContent.setVisibility(View.VISIBLE);
			linearLayoutMainContentDummy.setVisibility(View.GONE);

			final View viewDivider = view.findViewById(R.id.viewDivider);
			final LinearLayout linearLayoutContent = (LinearLayout) view.findViewById(R.id.linearLayoutMainContent);
			final View linearLayoutTypeIndicator = view.findViewById(R.id.linearLayoutTypeIndicator);
			final View linearLayoutTypePadding = view.findViewById(R.id.linearLayoutTypeIndicatorSubitem);
			final ImageView imageViewShowReports = (ImageView) view.findViewById(R.id.imageViewShowReports);
			final TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
			final TextView textViewDescription = (TextView) view.findViewById(R.id.textViewDescription);
			final TextView textViewTime = (TextView) view.findViewById(R.id.textViewTime);
			final TextView textViewPlace = (TextView) view.findViewById(R.id.textViewPlace);
			final ImageView imageViewCheck = (ImageView) view.findViewById(R.id.imageViewChech);
			final ImageView imageViewBlock =  (ImageView) view.findViewById(R.id.imageViewBlock);

				// A full divider marks the end of a session block: the previous row was a session
				// or subitem and this row is not a subitem. Otherwise, subitems outside favourites
				// get the thinner sub-divider.
				if (mPrevItem != null && (mPrevItem.isSession || mPrevItem.isSubitem) 
					&& !mItem.isSubitem)
				{
					viewDivider.setVisibility(View.VISIBLE);
				} else
				{
					viewDivider.setVisibility(View.GONE);
					if (mItem.isSubitem && !mFromFavourites){
						view.findViewById(R.id.viewSubDivider).setVisibility(View.VISIBLE);
					}
				}

			if(mItem.is_service) {
				// Service rows get a fixed red background and, further down, white text so they
				// stay readable.
				linearLayoutContent.setBackgroundColor(mContext.getResources().getColor(R.color.specific_red));
			}else {
				linearLayoutContent.setBackgroundColor(mItem.getBackColor());
			}
			linearLayoutTypeIndicator.setBackgroundColor(mItem.getForeColor());

			// Sessions use the session indicator width, service rows that are not sessions get
			// width 0, and all other reports use the report width.
			linearLayoutTypeIndicator.getLayoutParams().width = mItem.isSession
					? view
					.getResources()
					.getDimensionPixelSize(R.dimen.type_indicator_session)
					: (mItem.is_service? 0: view
							.getResources()
							.getDimensionPixelSize(R.dimen.type_indicator_report));
			
			// Subitems are indented by the padding view, and service subitems also show the
			// subnormal indicator. Top-level service rows show the normal indicator, plain reports
			// show the subnormal one, and sessions show neither.
			if (mItem.isSubitem)
			{
				linearLayoutTypePadding.setVisibility(View.VISIBLE);
				if(mItem.is_service){
					view.findViewById(R.id.linearLayoutTypeIndicatorSubnormal).setVisibility(View.VISIBLE);
				}

			} else
			{
				if (mItem.is_service){
					view.findViewById(R.id.linearLayoutTypeIndicatorNormal).setVisibility(View.VISIBLE);
				}else if (!mItem.isSession){
					view.findViewById(R.id.linearLayoutTypeIndicatorSubnormal).setVisibility(View.VISIBLE);
				}

			}
			
			
			// The expand arrow appears only for sessions outside favourites; its direction follows
			// isOpened at build time.
			imageViewShowReports.setVisibility(mItem.isSession && !mFromFavourites ? View.VISIBLE
					: View.GONE);
			imageViewShowReports
					.setImageResource(mItem.isOpened ? R.drawable.triangle_down
							: R.drawable.triangle_right);
			
			textViewTitle.setText(mItem.title);
			textViewDescription.setVisibility(View.GONE);
			
			// start_time, end_time and place are dereferenced here, so they must not be null. For
			// example, start "10:00" and end "11:30" give "10:00 - 11:30". Equal times show a
			// single value, and one empty side gives "00:00-00:00".
			if (mItem.end_time.equals(mItem.start_time)) 
				textViewTime.setText(mItem.start_time);
			else
				textViewTime.setText(!mItem.start_time.isEmpty() && !mItem.end_time.isEmpty()
						? mItem.start_time + " - " + mItem.end_time
						: "00:00-00:00");
			
			// The time is hidden if the trimmed start is empty, the end is empty or hide_time is
			// set. Two empty times are equal, so they set an empty text and are then hidden here.
			textViewTime.setVisibility(!mItem.start_time.trim().isEmpty() &&
					!mItem.end_time.isEmpty() && !mItem.hide_time 
					? View.VISIBLE : View.GONE);

			if(mItem.is_service){
				textViewTime.setTextColor(mContext.getResources().getColor(R.color.white));
				textViewTitle.setTextColor(mContext.getResources().getColor(R.color.white));
				textViewPlace.setTextColor(mContext.getResources().getColor(R.color.white));
			}

			textViewPlace.setText(mItem.place);
			textViewPlace.setVisibility(mItem.place.trim().isEmpty() ? View.GONE
					: View.VISIBLE);
			 imageViewCheck
					.setVisibility(!mItem.isSession && mItem.is_available ? View.VISIBLE
							: View.INVISIBLE);
			
			imageViewCheck.setVisibility(View.GONE);
			
			if (!mItem.isSession)
			{
				// A registration mode other than null or "none" uses the registered/register
				// icons; without one, the added/add icons are used. isSelected picks the filled
				// variant.
				if (mItem.registration_mode != null && !"none".equals(mItem.registration_mode))
					imageViewCheck
							.setImageResource(mItem.isSelected() ? R.drawable.ic_report_registered
									: R.drawable.ic_report_register);
				else
					imageViewCheck
							.setImageResource(mItem.isSelected() ? R.drawable.ic_report_added
									: R.drawable.ic_report_add);


				imageViewCheck.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The listener receives this adapter together with the whole row view,
						// whose tag is mItem.
						mOnFavoriteChangeListener
								.onFavoriteChanged(ListItemPagerAdapter.this,
										view);
					}
				});
				
			}
			
			if (mItem.isSelected() || mItem.is_available)
			{
			} else
			{
			}
			
			imageViewBlock.setVisibility(View.INVISIBLE);
			
			final TextView textViewQuotaValue = (TextView) view.findViewById(R.id.textViewQuotaValue);
			final TextView textViewQuotaTitle = (TextView) view.findViewById(R.id.textViewQuotaTitle);
			final TextView textViewRegistrationStatus = (TextView) view.findViewById(R.id.textViewRegistrationStatus);

			// Registration status and quota are hidden for sessions, for a missing or "none" mode,
			// and for unavailable items.
			if(mItem.isSession || mItem.registration_mode == null || "none".equals(mItem.registration_mode)|| !mItem.is_available){
				textViewQuotaTitle.setVisibility(View.GONE);
				textViewQuotaValue.setVisibility(View.GONE);
				textViewRegistrationStatus.setVisibility(View.GONE);


			}else{
				// A "closed" mode shows the closed text in red; any other mode shows the open
				// text.
				if("closed".equals(mItem.registration_mode)){
					textViewRegistrationStatus.setText(R.string.registration_closed);
					textViewRegistrationStatus.setTextColor(textViewRegistrationStatus.getResources().getColor(R.color.specific_red));
				}else{
					textViewRegistrationStatus.setText(R.string.registration_open);
				}

				// The quota is hidden when hide_quota is set or nothing remains. For example, a
				// remaining_quota of 0 hides both the title and the value.
				if(mItem.hide_quota || mItem.remaining_quota<=0) {
					textViewQuotaTitle.setVisibility(View.GONE);
					textViewQuotaValue.setVisibility(View.GONE);
				}
				else
					textViewQuotaValue.setText(String.valueOf(mItem.remaining_quota));

				// For a closed registration that the user has not joined, INVISIBLE keeps the
				// icon's space in the layout while hiding it, and the quota is removed.
				if("closed".equals(mItem.registration_mode) && !mItem.isSelected()){
					imageViewCheck.setVisibility(View.INVISIBLE);
					textViewQuotaTitle.setVisibility(View.GONE);
					textViewQuotaValue.setVisibility(View.GONE);
				}
			}





			// Favourites sessions and service rows get no click handler, so tapping them does
			// nothing.
			if (!mItem.is_service&& !(mItem.isSession && mFromFavourites))
			{
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						if (mItem.isSession && mOnSubitemsListener != null)
						{
							ImageView imageViewShowReports = (ImageView) view.findViewById(R.id.imageViewShowReports);
							// Only the arrow image is flipped here; isOpened is not changed in
							// this class. The listener receives the row view to open or close the
							// subitems.
							if (mItem.isOpened)
							{
								imageViewShowReports
										.setImageResource(R.drawable.triangle_right);
								mOnSubitemsListener.onCloseSubitems(view);
							} else
							{
								imageViewShowReports
										.setImageResource(R.drawable.triangle_down);
								mOnSubitemsListener.onOpenSubitems(view);

							}
						} else if (!mItem.isSession
								&& mOnItemClickListener != null)
						{
							mOnItemClickListener.onItemClick(view);
						}
					}
				});
			}

			// [!] hack: скрывает название направления, убрать как необходимость появления вновь.



			View sectionTitleWrapper = view.findViewById(R.id.section_wrapper);
			if(mItem.is_service || mItem.category == null){
			}else {
			}
			sectionTitleWrapper.setVisibility(View.GONE);


		}
		
		return view;
	}
	
	private View initItemReminder()
	{
		LinearLayout view = (LinearLayout) mInflater.inflate(
				R.layout.program_list_item_reminder, null);
		view.setTag(mItem);

		final View viewDivider = view.findViewById(R.id.viewDivider);
		final View viewCover = view.findViewById(R.id.imageViewCover);
		final RadioGroup radioGroupRemind = (RadioGroup) view
				.findViewById(R.id.radioGroupRemind);

		// A reminder can be set unless the row is a subitem that is not in favourites.
		boolean available = (!mItem.isFavorite && mItem.isSubitem) ? false
				: true;

		viewDivider.setVisibility(mItem.isSubitem ? View.VISIBLE : View.GONE);

		// When reminders are unavailable, a cover view is placed over the controls and the group
		// is disabled.
		viewCover.setVisibility(available ? View.GONE : View.VISIBLE);
		radioGroupRemind.setEnabled(available);

		// The current value is checked before the change listener is attached, so this initial
		// check does not report a change.
		setRadioGroupRemind(view);

		radioGroupRemind.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId)
					{
						// The chosen option is written to mItem.remind only when a listener is
						// set. An id that matches no button leaves remind unchanged but still
						// notifies the listener.
						if (mOnReminderChangeListener != null)
						{
							switch (checkedId)
							{
							case R.id.radioButtonRNo:
								mItem.remind = ViewableScheduleItem.Reminding.r_no;
								break;
							case R.id.radioButtonR15:
								mItem.remind = ViewableScheduleItem.Reminding.r_15;
								break;
							case R.id.radioButtonR30:
								mItem.remind = ViewableScheduleItem.Reminding.r_30;
								break;
							case R.id.radioButtonR60:
								mItem.remind = ViewableScheduleItem.Reminding.r_60;
								break;
							default:
								break;
							}
							mOnReminderChangeListener.onReminderChanged(view);
						}
					}
				});

		return view;
	}
	
	private void setRadioGroupRemind(View view)
	{
		RadioGroup radioGroupRemind = (RadioGroup) view
				.findViewById(R.id.radioGroupRemind);
		boolean available = (!mItem.isFavorite && mItem.isSubitem) ? false
				: true;

		// Child index i is passed to reminderAvailable, so the order of buttons in the layout must
		// match the indexes that method expects.
		for (int i = 0; i < radioGroupRemind.getChildCount(); i++)
			radioGroupRemind.getChildAt(i).setEnabled(
					(available && mItem.reminderAvailable(i)));

		// When reminders are unavailable, the "no reminder" button is checked whatever value is
		// stored.
		if (available)
			switch (mItem.remind)
			{
			case r_15:
				((RadioButton) view.findViewById(R.id.radioButtonR15))
						.setChecked(true);
				break;
			case r_30:
				((RadioButton) view.findViewById(R.id.radioButtonR30))
						.setChecked(true);
				break;
			case r_60:
				((RadioButton) view.findViewById(R.id.radioButtonR60))
						.setChecked(true);
				break;
			case r_no:
				((RadioButton) view.findViewById(R.id.radioButtonRNo))
						.setChecked(true);
				break;
			default:
				break;
			}
		else
			((RadioButton) view.findViewById(R.id.radioButtonRNo))
					.setChecked(true);
	}

	private View initItemChangeFavorite()
	{
		LinearLayout view = (LinearLayout) mInflater.inflate(
				R.layout.program_list_item_change_favorite, null);
		view.setTag(mItem);

		View viewDivider = view.findViewById(R.id.viewDivider);
		viewDivider.setVisibility(mItem.isSubitem ? View.VISIBLE : View.GONE);
		
		initItemChangeFavoriteHelper(view);

		return view;
	}
	
	/**
	 * Refreshes a row after a favourite or registration change. The icons are chosen from mItem,
	 * the quota number from the item in the view's tag, and the cover and reminder buttons only in
	 * layouts that contain a cover.
	 */
	public void updateAdapter(View view) {
		initItemChangeFavoriteHelper(view);
		
		ViewableScheduleItem item = (ViewableScheduleItem) view.getTag();
		
		try
		{
		
		final ImageView imageViewCheck = (ImageView) view
				.findViewById(R.id.imageViewChech);
		final View viewCover = view
				.findViewById(R.id.imageViewCover);
		
		final TextView textViewQuotaValue = (TextView) view.findViewById(R.id.textViewQuotaValue);
		final TextView textViewQuotaTitle = (TextView) view.findViewById(R.id.textViewQuotaTitle);

        if (mItem.registration_mode != null && !"none".equals(mItem.registration_mode)) {
            imageViewCheck
                    .setImageResource(mItem.isSelected() ? R.drawable.ic_report_registered
                            : R.drawable.ic_report_register);
        } else if ("closed".equals(mItem.registration_mode) && !mItem.isSelected()) {
            imageViewCheck.setVisibility(View.INVISIBLE);
            textViewQuotaTitle.setVisibility(View.GONE);
            textViewQuotaValue.setVisibility(View.GONE);
        } else {
            imageViewCheck
                    .setImageResource(mItem.isSelected() ? R.drawable.ic_report_added
                            : R.drawable.ic_report_add);
        }

		textViewQuotaValue.setText(String.valueOf(item.remaining_quota));
		
		if (viewCover != null)
		{
			// The cover stays on until the item is selected, and the radio buttons are then
			// re-enabled and re-checked from mItem.
			viewCover.setVisibility(item.isSelected() ? View.GONE : View.VISIBLE);
			setRadioGroupRemind(view);
		}
		}
		catch (Exception e)
		{
			// Any exception during the refresh is printed and swallowed, so the remaining updates
			// for that view are skipped.
			e.printStackTrace();
		}
		
	}
	
	private void initItemChangeFavoriteHelper(View view)
	{
		RelativeLayout relativeLayoutContent = (RelativeLayout) view
				.findViewById(R.id.relativeLayoutContent);
		final TextView textViewChangeFavorite = (TextView) view.findViewById(R.id.textViewChangeFavorite);
	}
}
