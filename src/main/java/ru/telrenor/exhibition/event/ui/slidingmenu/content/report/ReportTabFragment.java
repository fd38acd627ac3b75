/*
 * Shows one report as a header card above a row of tabs. onCreateView reads the "report_id" and
 * "is_service" arguments and resolves the report before createTabs, because the tab filters read
 * both. It then fills the header pager with the report's schedule item. Tapping the header's
 * favorite control goes to onFavoriteChangedHelper. For reports without registration it flips the
 * favorite locally and posts the favorites list. Otherwise it asks the server to add or delete a
 * registration and flips isRegistered only on success. The context menu offers notes, votings when
 * materials and polls both exist, and adding the report to the device calendar.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.report;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ConferenceInfo;
import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.model.ContentVisibility;
import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.model.ViewableLists;
import ru.telrenor.exhibition.event.model.ViewableScheduleItem;
import ru.telrenor.exhibition.event.service.ApiResponseRunnable;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.service.NetworkUtil;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.program.ListItemPagerAdapter;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.program.ListItemViewPager;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.program.ProgramListAdapter;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.medlab2018.R;

public class ReportTabFragment extends BaseItemFragment
{
	private static int mItemName = R.string.report;

	/**
	 * Ordinals index mIndicators, and the number of constants sizes that array.
	 */
	public static enum TABS
	{
		description, experts, marks, materials, notes, polls
	}

	public static boolean isVisibleForUser()
	{
		// Visibility of this screen follows the program flag of the event's content settings.
		return getEventInfo().contentVisibility.getProgram();
	}

	private ReportInfo	mReport			= null;
	private boolean		mIsService;

	ViewableScheduleItem mReportItem;
	ListItemViewPager       reportHeader;

	private TextView[] mIndicators = new TextView[TABS.values().length];

	@Override
	public String getHeaderTitle(Activity activity)
	{
		int report_id = getArguments().getInt("report_id");
		ReportInfo report = EventApplication.getInstance().getEventInfo().findReportById(report_id);

		// A report with a nonzero category_id gets an empty title; a plain report, or an id that
		// resolves to nothing, gets "Секция" (section).
		return report != null && report.category_id != 0 ? "" : "Секция";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		@SuppressLint("InflateParams") View rootView = inflater.inflate(R.layout.fragment_report_tab, null);

		int report_id = getArguments().getInt("report_id");
		// Must be read before createTabs, since the marks tab and other tab checks depend on it.
		mIsService = getArguments().getBoolean("is_service");
		this.mReport = EventApplication.getInstance().getEventInfo().findReportById(report_id);

		// createTabs reads mReport, so the report lookup above has to come first.
		tabHost = (FragmentTabHost) rootView.findViewById(android.R.id.tabhost);
		createTabs(tabHost);

		reportHeader = new ListItemViewPager(getActivity());
		boolean isPersonal = EventApplication.getInstance().getEventInfo().isPersonal(report_id);

		// элемент расписания для заголовка доклада
		mReportItem = getEventInfo().programsCurrent.findByReportId(mReport);
		if (mReportItem == null)
			mReportItem = ViewableLists.reportToViewableScheduleItem(mReport, isPersonal);

		ListItemViewPager viewPagerContainer = (ListItemViewPager) rootView.findViewById(R.id.viewPagerContainer);
		ListItemPagerAdapter listItemPagerAdapter = new ListItemPagerAdapter(getActivity(), mReportItem, 1, false,  mReportItem);
		// The adapter gets zero padding, a visible date and the report header layout before it is
		// attached, and page 0 is shown.
		listItemPagerAdapter.setZeroPadding(true);
		listItemPagerAdapter.setNeedDate(true);
		listItemPagerAdapter.setLayout(R.layout.report_header_item);
		viewPagerContainer.setAdapter(listItemPagerAdapter);
		viewPagerContainer.setCurrentItem(0);
		viewPagerContainer.setOffscreenPageLimit(0);
		listItemPagerAdapter.setOnFavoriteChangeListener(new ProgramListAdapter.OnFavoriteChangeListener()
		{
			@Override
			public void onFavoriteChanged(ListItemPagerAdapter listItemPagerAdapter, View view)
			{
				onFavoriteChangedHelper(listItemPagerAdapter, view);
			}
		});

		return rootView;
	}

	private void onFavoriteChangedHelper(final ListItemPagerAdapter listItemPagerAdapter, final View view)
	{
		// The tapped view carries its schedule item as its tag; taps on unavailable items are
		// ignored.
		final ViewableScheduleItem item = (ViewableScheduleItem) view.getTag();

		if (!item.is_available)
			return;

		ConferenceInfo conferenceInfo = EventApplication.getInstance().getEventInfo();
		// The list is computed from the current program's schedule and sessions plus the tapped
		// item, before any flag on the item changes.
		ArrayList<Integer> favouritesList = ProgramListAdapter.getFavouritesList(conferenceInfo.programsCurrent.mViewableSchedule, conferenceInfo.programsCurrent.mViewableSessions, item);
		final ApiService apiService = ((SlidingMenuActivity) getActivity()).getApiService();

		// если нет регистрации - просто переключаем избранное
		if (item.registration_mode == null || "none".equals(item.registration_mode))
		{
			// Without registration (mode null or "none") the favorite flips at once and the list
			// is posted with no callbacks, so the UI does not wait for the server.
			applyItemToggle(item, view, listItemPagerAdapter, false);
			apiService.postPersonalReports(favouritesList, null, null);
		}
		else
		{
			if (NetworkUtil.getConnectivityStatus(getActivity()) == NetworkUtil.TYPE_NOT_CONNECTED)
			{
				ViewUtils.createToastDialog(getActivity(), getString(R.string.no_network_connection), Toast.LENGTH_LONG).show();
			}

			ContactInfo me = EventApplication.getInstance().getUserInfo().me;
			// Guests, or events with report registration switched off, get a login prompt; mode
			// "closed" does nothing; every other mode goes to the server.
			if (me.isGuest() || !getEventInfo().contentVisibility.getReportRegistration())
			{
				ViewUtils.createToastDialog(getActivity(), getString(R.string.login_or_register), Toast.LENGTH_LONG).show();
			}
			else if ("closed".contentEquals(item.registration_mode))
			{
				// ничего не делаем
			}
			else
			{
				// One non-cancelable spinner serves both branches and is dismissed in each success
				// and failure callback, so the user cannot act during a request.
				final ProgressDialog progressDialog = new ProgressDialog(getActivity());
				progressDialog.setIndeterminate(true);
				progressDialog.setMessage(getActivity().getString(R.string.checking_quota));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(false);

				// When isSelected() is true the registration is deleted after a confirmation
				// dialog; otherwise it is added straight away.
				if (item.isSelected()) // удаление записи на мероприятие
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(R.string.sure_to_unregister);
					builder.setCancelable(true);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
							// The spinner appears only after the user confirms; cancel just closes
							// the dialog without any request.
							progressDialog.show();
							apiService.postReportRegistration(item, "delete", new ApiResponseRunnable()
							{
								@Override
								public void run()
								{
									progressDialog.dismiss();
									// isRegistered flips only after the server accepts the
									// deletion, so a failed request leaves the card unchanged.
									applyItemToggle(item, view, listItemPagerAdapter, true);
								}
							}, new ApiResponseRunnable()
							{
								@Override
								public void run()
								{
									progressDialog.dismiss();
									// A message from the server response wins; the local
									// unregister_denied text is used only when the server sent
									// none.
									String message = getApiMessage();
									if (message == null) message = getString(R.string.unregister_denied);
									ViewUtils.createToastDialog(getActivity(), message, Toast.LENGTH_LONG).show();
								}
							});
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
				else
				// запись на мероприятие
				{
					progressDialog.show();
					apiService.postReportRegistration(item, "add", new ApiResponseRunnable()
					{
						@Override
						public void run()
						{
							applyItemToggle(item, view, listItemPagerAdapter, true);
							progressDialog.dismiss();
						}
					}, new ApiResponseRunnable()
					{
						@Override
						public void run()
						{
							progressDialog.dismiss();
							String message = getApiMessage();
							// Same rule for adding: the server message first, quota_exceeded
							// otherwise.
							if (message == null) message = getString(R.string.quota_exceeded);
							ViewUtils.createToastDialog(getActivity(), message, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * With register true only isRegistered flips, otherwise only isFavorite; the adapter then
	 * redraws the given view from the item.
	 */
	private void applyItemToggle(ViewableScheduleItem item, View view, ListItemPagerAdapter listItemPagerAdapter, boolean register)
	{
		if(register)
			item.isRegistered = !item.isRegistered;
		else
			item.isFavorite = !item.isFavorite;

		listItemPagerAdapter.updateAdapter(view);
	}

	FragmentTabHost tabHost;

	private void createTabs(FragmentTabHost tabHost)
	{
		// setup must run before any addTab so the child fragments go into the tabcontent frame.
		tabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);
		tabHost.getTabWidget().setShowDividers(TabWidget.SHOW_DIVIDER_MIDDLE);
		tabHost.getTabWidget().setDividerDrawable(R.drawable.divider_vertical);
		tabHost.getTabWidget().setDividerPadding(0); // дополнительный паддинг к вертикальной разделительной линии на активных табах

		int report_id = getArguments().getInt("report_id");

		ContentVisibility contentVisibility = EventApplication.getInstance().getEventInfo().contentVisibility;
		// Each tab check except description requires a non-category report, so a category report
		// gets at most the description tab.
		boolean isCategory = mReport.category_id != 0;

		// Описание
		if (contentVisibility.getProgramExperts()) // фрагмент описания никакой другой глобальной настройки не требует, только этой
			addTab(tabHost, TABS.description.ordinal(), "Детали", FragmentReportDescription.class, report_id);

		// Спикеры
		if (contentVisibility.getProgramExperts() && !isCategory)
			addTab(tabHost, TABS.experts.ordinal(), "Спикеры", FragmentReportExpertList.class, report_id);

		// Оценка
		if (contentVisibility.getProgramMarks() && !mIsService && !isCategory)
			addTab(tabHost, TABS.marks.ordinal(), "Оценка", FragmentReportGrades.class, report_id);

		// Материалы
		has_materials = getEventInfo().isPresentationAvailable(report_id);
		// has_materials keeps the presentation check only when the materials tab is added;
		// otherwise it is reset to false.
		if (contentVisibility.getProgramMaterials() && !isCategory)
			addTab(tabHost, TABS.materials.ordinal(), getActivity().getString(R.string.materials), FragmentReportMaterials.class, report_id);
		else
			has_materials = false;

		// Заметки
		if (contentVisibility.getProgramNotes() && !mIsService)
		{
		}

		// Голосования
		has_votes = getEventInfo().pollAvailable(report_id);
		if (contentVisibility.getPolls() && !mIsService && has_votes)
		{
		}
		// has_votes ends false here whatever pollAvailable returned; getContextItems computes its
		// own values.
		has_votes = false;

		// The first tab added is the current one; it is not the description tab when the experts
		// setting is off.
		customizeIndicators(tabHost.getCurrentTabTag());

		TabWidget tw = tabHost.getTabWidget();

		// Tab indicators are tagged with their titles, so any tab titled with the votings string
		// is hidden from the strip.
		for (int i = 0; i < tw.getChildCount(); i++)
		{
			View v = tw.getChildTabViewAt(i);
			if (getString(R.string.item_votings).equals(v.getTag()))
				v.setVisibility(View.GONE);
		}
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			public void onTabChanged(String tabId)
			{
				customizeIndicators(tabId);

				// On every tab change the items of the activity's top context menu container, if
				// present, get a semi-gray background and the report subheader is hidden.
				ViewGroup items = (ViewGroup) getActivity().findViewById(R.id.top_context_menu_container);
				if (items != null)
				{
					for (int i = 0; i < items.getChildCount(); i++)
					{
						View v = items.getChildAt(i);
						v.setBackgroundColor(getResources().getColor(R.color.semi_gray));
					}
				}
				getView().findViewById(R.id.report_tab_subheader).setVisibility(View.GONE);
			}
		});
	}

	/**
	 * The title doubles as the tab spec tag and the indicator's tag, which is why
	 * setCurrentTabByTag and customizeIndicators match by title text; the bundle passes the report
	 * id to the tab's fragment.
	 */
	private void addTab(FragmentTabHost tabHost, int tabId, String tabTitle, Class contentClass, int reportId)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("report_id", reportId);
		TextView title = (TextView) View.inflate(getActivity(), R.layout.program_tab_auto, null);
		title.setText(tabTitle);
		title.setTag(tabTitle);

		// Slots stay null for tabs that were never added.
		mIndicators[tabId] = title;

		tabHost.addTab(tabHost.newTabSpec(tabTitle).setIndicator(title), contentClass, bundle);
	}

	private void customizeIndicators(String currentTabId)
	{
		// Null slots belong to tabs not added and are skipped; the rest are matched to the current
		// tab by their title tag.
		for (TextView indicator : mIndicators)
		{
			if (indicator == null) continue;
			if (indicator.getTag().equals(currentTabId))
			{

			}
		}
	}

	boolean	has_materials, has_votes;

	@Override
	public boolean hasContextMenu()
	{
		return false;
	}

	@Override
	public MenuRecord[] getContextItems()
	{
		int report_id = getArguments().getInt("report_id");
		// These locals shadow the fields; materials count here only when a presentation exists and
		// both the program-materials and materials flags are on.
		boolean has_materials = getEventInfo().isPresentationAvailable(report_id) && getEventInfo().contentVisibility.getProgramMaterials() && getEventInfo().contentVisibility.getMaterials();
		boolean has_votes = getEventInfo().pollAvailable(report_id);

		// Only when both are true does the menu have three items with votings in the middle;
		// otherwise it has just notes and calendar.
		return has_materials && has_votes ? new MenuRecord[] { new MenuRecord(R.string.notes, R.drawable.ic_menu_notes_small), new MenuRecord(R.string.item_votings, R.drawable.ic_menu_votings_small), new MenuRecord(R.string.add_to_calendar, R.drawable.ic_menu_program_small) }
				: new MenuRecord[] { new MenuRecord(R.string.notes, R.drawable.ic_menu_notes_small), new MenuRecord(R.string.add_to_calendar, R.drawable.ic_menu_program_small) };
	}

	@Override
	public void handleContextMenuClick(int titleId)
	{
		// The indicators are matched against the item's title before the switch; votings and notes
		// then select the tab whose tag equals the matching string.
		customizeIndicators(getString(titleId));

		switch (titleId)
		{
			case R.string.item_votings:
				tabHost.setCurrentTabByTag(getString(R.string.item_votings));
				break;

			case R.string.notes:
				tabHost.setCurrentTabByTag(getString(R.string.item_notes));
				break;

			case R.string.add_to_calendar: // добавить в календарь
				addToCalendar();
				break;
		}
	}

	void addToCalendar()
	{
		// Opens the calendar's insert screen prefilled from the report: begin and end from its
		// start and end dates, plus its title, description and place, so the user confirms the
		// event there.
		Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI).putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, mReport.getStartDate())
				.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, mReport.getEndDate()).putExtra(CalendarContract.Events.TITLE, mReport.title).putExtra(CalendarContract.Events.DESCRIPTION, mReport.description)
				.putExtra(CalendarContract.Events.EVENT_LOCATION, mReport.place);
		getActivity().startActivity(intent);
	}
}
