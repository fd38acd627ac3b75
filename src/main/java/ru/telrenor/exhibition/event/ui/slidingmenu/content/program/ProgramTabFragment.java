/*
 * Hosts the program as two tabs, all programs and the user's own, each a ProgramFragment told its
 * tab by the TABS ordinal in the "program_type" argument. Tabs are nested through the child
 * fragment manager, and their labels live in mIndicators, indexed by the same ordinal; the
 * selected label is set in the medium typeface and the rest in regular. The tab strip is hidden
 * after setup. The fragment can also start a ZXing QR scan and, when a code is read, send it to
 * the API for redemption, showing a progress dialog until the reply and then a dialog with the
 * awarded points or the API's message.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.program;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.UserRole;
import ru.telrenor.exhibition.event.service.ApiResponseRunnable;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.exhibition.event.widget.TypefaceGetter;
import ru.telrenor.mea.medlab2018.R;

public class ProgramTabFragment extends BaseItemFragment {
	private static int mItemName = R.string.item_program;
	private static int mItemIcon = R.drawable.ic_menu_program;
	private static int mItemIconSmall = R.drawable.ic_menu_program_small;
	/**
	 * One label per TABS value, filled by addTab at the tab's ordinal.
	 */
	private TextView[] mIndicators = new TextView[TABS.values().length];

	public static enum TABS {
		programs_all,
		programs_my,
	}

	/**
	 * Reads the program visibility flag from the event's content visibility settings.
	 */
	static public boolean isVisibleForUser() {
		return getEventInfo().contentVisibility.getProgram();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_program_tab, container, false);

		FragmentTabHost fragmentTabHost = (FragmentTabHost) v.findViewById(android.R.id.tabhost);
		createTabs(fragmentTabHost);

		return v;
	}

	private void createTabs(final FragmentTabHost tabHost) {
		// FragmentTabHost must be set up before any tab is added.
		tabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);

		tabHost.getTabWidget().setShowDividers(android.widget.LinearLayout.SHOW_DIVIDER_MIDDLE);
		tabHost.getTabWidget().setDividerDrawable(R.drawable.divider_vertical);
		tabHost.getTabWidget().setDividerPadding(0);

		// Tab order follows TABS, so each ordinal serves as both the indicator index and the
		// argument ProgramFragment maps back to a tab.
		addTab(tabHost, TABS.programs_all.ordinal(), getActivity().getString(R.string.programs_all), ProgramFragment.class);
		addTab(tabHost, TABS.programs_my.ordinal(), getActivity().getString(R.string.programs_my), ProgramFragment.class);

		// Both tabs have been added by now, so this marks the first tab's label as selected at the
		// start.
		if (mIndicators[0] != null) {
			customizeIndicators((String)mIndicators[0].getTag());
		}

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				customizeIndicators(tabId);
			}
		});

		// Hiding the strip means the user cannot switch tabs from it.
		tabHost.getTabWidget().setVisibility(View.GONE);
	}

	/**
	 * The title is both the tab id and the label's tag; customizeIndicators finds the selected
	 * label by comparing that tag with the tab id it receives.
	 */
	private void addTab(FragmentTabHost fragmentTabHost, int position, String title, Class fragmentClass) {
		Bundle args = new Bundle();
		args.putInt("program_type", position);
		TextView v = (TextView) View.inflate(getActivity(), R.layout.program_tab, null);
		v.setText(title);
		v.setTag(title);
		mIndicators[position] = v;

		fragmentTabHost.addTab(
				fragmentTabHost.newTabSpec(title).setIndicator(v),
				fragmentClass,
				args);
	}

	private void customizeIndicators(String currentId) {
		for (TextView tv : mIndicators) {
			if (tv == null) {
				continue;
			}

			if (tv.getTag().equals(currentId)) {
				// MEDIUM marks the selected tab and REGULAR the others, as TypefaceGetter defines
				// them.
				tv.setTypeface(TypefaceGetter.getTypeface(getActivity(), TypefaceGetter.MEDIUM));
			} else {
				tv.setTypeface(TypefaceGetter.getTypeface(getActivity(), TypefaceGetter.REGULAR));
			}
		}
	}

	@Override
	public View getTopRightView(Activity activity) {
		if (getUserInfo().me.role == UserRole.PARTICIPANT) {
			return null;
		}

		return null;
	}

	@Override
	public void onStart() {
		super.onStart();

		if (getUserInfo().me.role == UserRole.PARTICIPANT) {
			return;
		}
	}

	/**
	 * Binding the integrator to this support fragment delivers the scan result to this fragment's
	 * onActivityResult.
	 */
	void performQrScan() {
		IntentIntegrator.forSupportFragment(this).initiateScan();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// ZXing returns null for a request code that is not its own, and null contents when the
		// scan was cancelled; both cases end here without a request.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		Log.d("SBE/QR", "RC:" + requestCode + ":" + resultCode + ":result:" + (scanResult == null ? scanResult : scanResult.getContents()));
		if (scanResult == null || scanResult.getContents() == null) {
			return;
		}
		// Stays on screen until the success or error callback dismisses it.
		final ProgressDialog mProgress = new ProgressDialog(getActivity());
		mProgress.setIndeterminate(true);
		mProgress.setMessage("Проверка кода");
		mProgress.show();
		ApiResponseRunnable success = new ApiResponseRunnable() {
			@Override
			public void run() {
				mProgress.dismiss();
				// optInt yields 0 when "points" is missing, so the message then reports zero.
				int points = response.data.optJSONObject("data").optInt("points");
				ViewUtils.createToastDialog(getActivity(), " Отлично! Вам начислено " + points + " M.coins. Слушайте внимательно выступление партнёра.", Toast.LENGTH_LONG)
						.show();
			}
		};
		ApiResponseRunnable error = new ApiResponseRunnable() {
			@Override
			public void run() {
				mProgress.dismiss();
				ViewUtils.createToastDialog(getActivity(), super.getApiMessage(), Toast.LENGTH_LONG).show();
			}
		};
		// The scanned text is sent unchanged; exactly one of the two callbacks closes the progress
		// dialog.
		getApiService().postQrRedeem(scanResult.getContents(), success, error);
	}

	public static ApiService getApiService() {
		return EventApplication.getInstance().getApiService();
	}
}
