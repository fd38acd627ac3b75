/*
 * Hosts content fragments in a content frame, with a menu fragment on a sliding menu behind it;
 * the first content comes from the "start_fragment" extra. It listens for message updates from the
 * event info and for connectivity broadcasts, and stops listening to both in onDestroy. Server
 * push bundles go first to the registered ServerNotificationsHandler instances. A bundle none of
 * them takes refreshes the menu and, through showPopup, may open an announcement dialog whose jump
 * action opens news, a poll, a chat or a report. Lifecycle callbacks ask ExitFragment to restart
 * when the event info is gone, and static fields share seen popup ids and a temporary bundle
 * across instances.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.AnnounceInfo;
import ru.telrenor.exhibition.event.model.ChatInfo;
import ru.telrenor.exhibition.event.model.ConferenceInfo;
import ru.telrenor.exhibition.event.model.Items;
import ru.telrenor.exhibition.event.model.PollInfo;
import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.model.UserInfo;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.service.Notifications.MessageHolder;
import ru.telrenor.exhibition.event.service.Notifications.MqttService;
import ru.telrenor.exhibition.event.ui.base.BaseSlidingFragmentActivity;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.ExitFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.StartFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.chats.ChatMessagesFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.chats.ChatsFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.news.NewsDatailFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.program.ProgramListAdapter;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.program.ProgramTabFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.report.ReportTabFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.voting.PollFormFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.voting.VotingsFragment;
import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.medlab2018.R;
import ru.telrenor.mea.medlab2018.ui.LandingActivity;

public class SlidingMenuActivity extends BaseSlidingFragmentActivity implements ConferenceInfo.MessageUpdatesListener {

	/**
	 * Milliseconds that startPending keeps mPending set, used as the Thread.sleep argument on the
	 * background thread.
	 */
	private final long PENDING_TIME = 500;
	private IntentFilter netFilter;

    private IntentFilter gcmFilter;
	private NetworkChangeReceiver networkChangeReceiver;
	private ApiService mApiService;
    private Items mStartFragment;
    private ProgressDialog mProgressDialog;

    /**
     * Static, so it outlives a single activity instance. Keys have the form "M-<msg_id>:<real_id>"
     * and are built in createPopupDialog, which is the only code here that adds to the set;
     * nothing here removes entries.
     */
    static HashSet<String> mAlreadySeenPopups = new HashSet<>();

	public ApiService getApiService() {
		return mApiService;
	}
    @Override
    public void newMessagesArrived() {
        // Only reacts when user info is missing; otherwise an update arrival does nothing visible
        // here.
        renderRequiredInfo();
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Ordinal into Items, defaulting to item_notifications when the extra is absent; the value
        // must lie within Items.values() or the next line throws.
        int item_ordinal = getIntent().getExtras().getInt("start_fragment", Items.item_notifications.ordinal());

        mStartFragment = Items.values()[item_ordinal];

		setContentView(R.layout.slidingmenu_menu_container);

		// Set the Behind View
		setBehindContentView(findViewById(R.id.menu_frame) == null ?
				getLayoutInflater().inflate(R.layout.slidingmenu_menu_frame, null) : new View(this));

        // Runs before the receiver is registered: it creates the ApiService, applies the theme and
        // subscribes to updates, then builds the menu and the start content.
        initUI(savedInstanceState);
		netFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered here and unregistered in onDestroy; the two calls must stay paired on the
		// same receiver instance.
		registerReceiver(networkChangeReceiver = new NetworkChangeReceiver(this), netFilter);
	}

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, so the content and menu fragments from initMenu already exist when
        // a popup may be shown.
        handleNotification();
    }

    /**
     * Takes at most one pending message per call from MessageHolder. It cancels the notification
     * with MqttService.STATIC_ID, and only a "popup" mode leads to a dialog.
     */
    private void handleNotification() {
		Map.Entry<Integer, Bundle> entry = MessageHolder.getInstance().pollMessage();
		if (entry != null) {
			int            notificationId = entry.getKey();
			Bundle         data = entry.getValue();
			String         mode = data.getString("mode");

            NotificationManager manager = (NotificationManager)getSystemService (Context.NOTIFICATION_SERVICE);

			manager.cancel(MqttService.STATIC_ID);

            if (mode.equals("popup")) {
                showPopup(data);
            }

			Log.d("SBE/handleNotification", entry.toString());
		}
	}

    /**
     * Requests a restart when event info is gone, yet returns true in both cases, so callers go on
     * after the request.
     */
    boolean checkDataAvailable() {
        if(EventApplication.getInstance().getEventInfo() == null) {
            ExitFragment.doRestart(this);
        }

        return true;
    }
	@Override
	public void onStart() {
        // An exception from the base onStart is logged and swallowed so the data check below still
        // runs.
        try {
            super.onStart();
        } catch (Exception ex) {
            Log.e("SBE/Main", "Crash", ex);
        }

        checkDataAvailable();
	}

    /**
     * True between onResume and onPause.
     */
    boolean slidingActivityStarted = false;

    @Override
    public void onPause() {
        super.onPause();
        slidingActivityStarted = false;
    }
	@Override
	public void onRestart() {
        // Checks both event and user info before the base onRestart runs.
        if(EventApplication.getInstance().getEventInfo() == null || EventApplication.getInstance().getUserInfo() == null) {
            ExitFragment.doRestart(this);
        }
        super.onRestart();
	}

	@Override
	public void onResume() {
        try {
            super.onResume();
        } catch (Exception ex) {
            Log.e("SBE/Main", "Crash", ex);
        }

        if (!checkDataAvailable())
            return;

        slidingActivityStarted = true;
	}

    /**
     * Sets the flag and shows the press-back-twice hint; a separate thread clears it after
     * PENDING_TIME, hence the AtomicBoolean. If that thread is interrupted, the flag stays set.
     */
    private void startPending()
    {
        mPending.set(true);

        Toast.makeText(this, getResources().getString(R.string.press_back_twice), Toast.LENGTH_SHORT).show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(PENDING_TIME);
                    mPending.set(false);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
	public void onDestroy() {
        // Unsubscribes from the event info before unregistering the network receiver and running
        // the base teardown.
        subscribing(false);
        unregisterReceiver(networkChangeReceiver);
        super.onDestroy();
	}

	@Override
	public void onStop() {
        // The base onStop runs only while event info is present; otherwise a restart is requested
        // instead.
        if(EventApplication.getInstance().getEventInfo() == null) {
            ExitFragment.doRestart(this);
        }
        else {
            super.onStop();
        }
	}

	@Override
	public void onBackPressed() {
		// mIsLocked is set by lockMenu. Back first closes an open top context menu and restores
		// its icon. Next it steps back through content, and only with an empty back stack does it
		// toggle the sliding menu.
		if (mIsLocked)
			return;

		ViewGroup context_items = (ViewGroup) findViewById(R.id.top_context_menu_container);

		if (context_items.getVisibility() == View.VISIBLE) {
			context_items.setVisibility(View.GONE);
			ImageView more = (ImageView) findViewById(R.id.top_context_menu_button);
			more.setImageResource(R.drawable.ic_menu_more);
			return;
		}

		getCurrentFragment();
		if (!isBackStackEmpty()) {
			makeContentStepBack();
		} else {
			toggle();
		}
	}

	private AtomicBoolean mPending = new AtomicBoolean(false);

	/**
	 * The token comes from default shared preferences under "login_token", or the empty string if
	 * absent. The ApiService is built before any fragment is created.
	 */
	private void initUI(Bundle savedInstanceState) {
		SharedPreferences sharedPreferences =
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String token =
				sharedPreferences.getString("login_token", "");
		mApiService = new ApiService(getApplicationContext(), token);

        initTheme();

		initMenu(savedInstanceState);
        initContentTopMenuButton();

	}

	/**
	 * Applies the theme and subscribes only when event info exists. The matching unsubscribe in
	 * onDestroy makes the same null check.
	 */
	private void initTheme() {
        ConferenceInfo ci = EventApplication.getInstance().getEventInfo();
        if(ci != null) {
            setTheme(ci.getThemeId());
            subscribing(true);
        }
	}

    SlidingmenuMenuFragment mMenuFragment;

	/**
	 * With a non-empty back stack the current fragment is put back into the content frame.
	 * Otherwise the start item's class is built through its public no-argument constructor, and
	 * any reflection failure falls back to StartFragment. The menu fragment is then always
	 * replaced into the menu frame.
	 */
	private void initMenu(final Bundle savedInstanceState) {


		getSlidingMenu().setSlidingEnabled(true);
        //configure the SlidingMenu
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

        Fragment fragment;

		if (!isBackStackEmpty()) {
			fragment = getCurrentFragment();
			mFragmentManager.beginTransaction()
					.replace(R.id.content_frame, fragment).commit();
		} else {
			try {
                Constructor<?> ctor = mStartFragment.getValue().getConstructor();
                fragment = (Fragment) ctor.newInstance();
            } catch (Exception e) {
				e.printStackTrace();
                fragment = new StartFragment();
			}
			putContentOnTop(fragment);
		}

        mMenuFragment = new SlidingmenuMenuFragment();
        mFragmentManager.beginTransaction()
				.replace(R.id.menu_frame, mMenuFragment).commit();

        SlidingMenu sm = this.getSlidingMenu();

        //
        // configure sliding menu behavior
        //
        Configuration config = getResources().getConfiguration();

        int sizeMask = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // Small and normal screens get an offset-based menu and large and xlarge a fixed width; an
        // undefined size sets neither.
        if(Configuration.SCREENLAYOUT_SIZE_SMALL == sizeMask  || Configuration.SCREENLAYOUT_SIZE_NORMAL == sizeMask) {
            this.getSlidingMenu().setBehindOffsetRes(R.dimen.slidingmenu_offset);
        }

        if(Configuration.SCREENLAYOUT_SIZE_XLARGE == sizeMask  || Configuration.SCREENLAYOUT_SIZE_LARGE == sizeMask) {
            this.getSlidingMenu().setBehindWidthRes(R.dimen.slidingmenu_width);
        }

        // set the width of the shadow
        sm.setShadowWidthRes(R.dimen.shadow_width);
        // set the drawable of the shadow
        sm.setShadowDrawable(R.drawable.shadow);
        // set the scroll scale of the menu
        sm.setBehindScrollScale(0.25f);
        // set the fade of the content
        sm.setFadeDegree(0.25f);


        setContentTop(fragment, false);
	}

    public void notifyDatasetChanged() {
        // A content fragment restored with the screen asks before the menu has its view.
        if(mMenuFragment != null && mMenuFragment.getView() != null)
            mMenuFragment.notifyDataSetChanged();
    }


	/**
	 * The menu button steps back or toggles the menu. The back button steps back, or with an empty
	 * back stack opens LandingActivity and finishes this activity. Both do nothing while locked.
	 */
	private void initContentTopMenuButton() {

		View buttonContentTopMenu = findViewById(R.id.buttonContentTopMenu);
		buttonContentTopMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (mIsLocked)
					return;

				if (!isBackStackEmpty())
					makeContentStepBack();
				else
					toggle();
			}
		});

		View buttonContentTopMenuBack = findViewById(R.id.buttonContentTopMenuBack);
		buttonContentTopMenuBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (mIsLocked)
					return;

				getCurrentFragment();
				if (!isBackStackEmpty()) {
					makeContentStepBack();
				}
				else {
						startActivity(new Intent(SlidingMenuActivity.this, LandingActivity.class));
						finish();
				}


			}
		});

	}

	/**
	 * When user info is missing, shows a non-cancelable dialog whose OK button finishes the
	 * activity.
	 */
	private void renderRequiredInfo() {
        if(EventApplication.getInstance().getUserInfo() == null) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setCancelable(false)
                    .setTitle(getString(R.string.connection_error))
                    .setMessage(getString(R.string.could_not_connect))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .show();
        }
	}

    private void subscribing(boolean state) {
        ConferenceInfo ci = EventApplication.getInstance().getEventInfo();
        if(ci != null) {
            if(state)
                ci.subscribeToMessageUpdates(this);
            else
                ci.unsubscribeToMessageUpdates(this);
        }
    }

    /**
     * Returns null for a null context or any other context type, so callers must check the result.
     */
    public static SlidingMenuActivity getSlidingMenuActivity(Context context) {
        SlidingMenuActivity activity = null;
        if(context != null && context instanceof SlidingMenuActivity)
            activity = ((SlidingMenuActivity)context);

        return activity;
    }

    /**
     * Handlers are held in insertion order; subscribe skips one already present by equals, and
     * removing an absent one changes nothing.
     */
    ArrayList<ServerNotificationsHandler> mNotificationsHandlers = new ArrayList<>();

    public void subscribeForServerUpdates(ServerNotificationsHandler subscriber) {
        if(!mNotificationsHandlers.contains(subscriber))
            mNotificationsHandlers.add(subscriber);
    }
    public void unsubscribeFromServerUpdates(ServerNotificationsHandler subscriber) {
        mNotificationsHandlers.remove(subscriber);
    }

    public void showPopup(Bundle params) {
        showPopup(params, true);
    }

    /**
     * If any handler takes the bundle, neither the menu refresh nor the popup happens. Duplicates
     * are suppressed unless both the argument and the bundle's "ignoreDupes" flag are false, and
     * the flag counts as true when missing. msg_id is push_id scaled by DbHelper.PUSH_FACTOR and
     * truncated to int, and real_id is the bundle "id" truncated to int.
     */
    public void showPopup(Bundle params, boolean ignoreDupes) {
        if(!handleServerUpdates(params)) {
            notifyDatasetChanged();

            long push_id = params.getLong("push_id");
            int msg_id = (int) (push_id * DbHelper.PUSH_FACTOR);
            int real_id = (int)params.getLong("id");

            createPopupDialog(msg_id, real_id, (ignoreDupes || params.getBoolean("ignoreDupes", true)));
        }
    }

    Dialog mCurDialog = null;

    /**
     * For msg_id 7 and real_id 3 the key is "M-7:3". The key is recorded before the lookup, so a
     * message that cannot be found is still marked as seen. The local database is searched by
     * msg_id first, then the user's announcements by real_id.
     */
    public void createPopupDialog(final int msg_id, final int real_id, boolean ignoreDupes) {
        String uid = "M-" + msg_id + ":" + real_id;
        Log.d("SBE/showPopup", "Message:" + uid + ":" + mAlreadySeenPopups.contains(uid) + ":" + ignoreDupes);

        if(!mAlreadySeenPopups.contains(uid) || ignoreDupes == false) {
            mAlreadySeenPopups.add(uid);

            // local messages storage to show messages that are already acknowledged
            AnnounceInfo ai = DbHelper.findMessage(this, msg_id);
            if(ai == null && EventApplication.getInstance().getUserInfo() != null) {
                ai = EventApplication.getInstance().getUserInfo().findAnnounceById(real_id);
            }

            Log.d("SBE/showPopup", "Message:"+ai);

            if(ai != null) {

                Runnable jumpHook = null;

                final AnnounceInfo.IdAndType dataType = ai.getDataType();

                // The jump action exists only for typed announcements. It marks the message read,
                // posts all read ids, refreshes the menu, and then opens the target content.
                if (dataType.type != AnnounceInfo.DataType.NONE) {
                    jumpHook = new Runnable() {
                        @Override
                        public void run() {
                            final Bundle params = new Bundle();
                            ConferenceInfo eventInfo = EventApplication.getInstance().getEventInfo();
                            UserInfo userInfo = EventApplication.getInstance().getUserInfo();

                            // mark as read
                            DbHelper.markMessageRead(SlidingMenuActivity.this, msg_id, 1);
                            SlidingMenuActivity.this.getApiService().postMessagesRead(DbHelper.getReadMessageIds(SlidingMenuActivity.this));
                            SlidingMenuActivity.this.notifyDatasetChanged();
                            
                            switch (dataType.type) {
                                case NEWS: {
                                    Fragment f = new NewsDatailFragment();
                                    params.putInt("news_id", dataType.id);
                                    f.setArguments(params);
                                    SlidingMenuActivity.this.putContentOnTop(f);

                                    break;
                                }
                                case POLL: {

                                    Fragment f;
                                    PollInfo poll = eventInfo.findPollById(dataType.id);
                                    // An open, unanswered poll opens its form; a poll that is
                                    // missing, answered or closed opens the voting list instead.
                                    if (poll != null && !poll.is_answered && !poll.isClosedState()) {
                                        f = new PollFormFragment();
                                        params.putInt("poll_id", dataType.id);
                                        f.setArguments(params);
                                    } else {
                                        f = new VotingsFragment();
                                    }
                                    SlidingMenuActivity.this.putContentOnTop(f);
                                    break;
                                }
                                case CHAT: {
                                    Fragment f;
                                    ChatInfo chatInfo = userInfo.findChatById(dataType.id);
                                    // A chat unknown to the user info opens the chat list, and a
                                    // known one opens its messages.
                                    if (chatInfo == null) {
                                        f = new ChatsFragment();
                                    } else {
                                        f = new ChatMessagesFragment();
                                        params.putInt("chat_id", dataType.id);
                                        f.setArguments(params);
                                    }
                                    SlidingMenuActivity.this.putContentOnTop(f);
                                    break;
                                }

                                case REPORT: {
                                    ReportInfo reportInfo = eventInfo.findReportById(dataType.id);
                                    // A report the event no longer has opens nothing. Service
                                    // reports open the program on the report's date, set through a
                                    // static on the adapter.
                                    if (reportInfo == null)
                                        break;
                                    if (reportInfo.is_service) {
                                        Fragment f = new ProgramTabFragment();
                                        ProgramListAdapter.date = Utils.parseDate(reportInfo.date);
                                        SlidingMenuActivity.this.putContentOnTop(f);
                                    }
                                    else {
                                        Fragment f = new ReportTabFragment();
                                        params.putInt("report_id", dataType.id);
                                        f.setArguments(params);
                                        SlidingMenuActivity.this.putContentOnTop(f);
                                    }
                                    break;
                                }
                            }
                        }
                    };
                }
                boolean compulsory = false;

                // Only a poll announcement whose poll exists and is flagged compulsory passes true
                // here.
                if (dataType.type == AnnounceInfo.DataType.POLL) {
                    ConferenceInfo eventInfo = EventApplication.getInstance().getEventInfo();
                    PollInfo poll = eventInfo.findPollById(dataType.id);
                    if(poll != null && poll.is_compulsory)
                        compulsory = true;
                }

                // A jump title of 0 means no string resource, passed on as null.
                String jumpTitle = (ai.getJumpTitle() == 0) ? null : SlidingMenuActivity.this.getString(ai.getJumpTitle());

                // Any earlier dialog is dismissed, so mCurDialog refers to at most the latest one.
                if(SlidingMenuActivity.this.mCurDialog != null)
                    SlidingMenuActivity.this.mCurDialog.dismiss();

                SlidingMenuActivity.this.mCurDialog = ViewUtils.showBackendNotification(SlidingMenuActivity.this, SlidingMenuActivity.this.getString(R.string.administrative_message), ai.title, ai.text, jumpTitle, jumpHook, compulsory);
            }
        }
    }

    /**
     * Same routing as showPopup, but with no dialog: unhandled bundles only refresh the menu.
     */
    public void updateMenu(Bundle params) {
        if(!handleServerUpdates(params)) {
            notifyDatasetChanged();
        }
    }
    /**
     * Every handler that accepts the bundle is called, not just the first, and push_id is 0 when
     * the bundle lacks it.
     */
    public boolean handleServerUpdates(Bundle params) {
        boolean handled = false;
        long push_id = params.getLong("push_id");
        for(ServerNotificationsHandler handler : mNotificationsHandlers) {
            if(handler.canHandleServerNotification(params)) {
                handler.handleServerNotification(params, push_id);
                handled = true;
            }
        }

        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean consumed;

        // The hardware menu key toggles the sliding menu on key up; other keys go to the base
        // class.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                toggle();
                consumed = true;
                break;
            default:
                consumed = super.onKeyUp(keyCode, event);
                break;
        }
        return consumed;
    }

    /**
     * Static, so all instances share the bundle that getTemporaryState creates lazily.
     */
    static Bundle sharedTempState = null;

    /**
     * Locking turns off touch sliding and makes the back key and both top buttons do nothing.
     * Unlocking restores full-screen touch mode, not the margin mode that initMenu set.
     */
    public void lockMenu() {
        mIsLocked = true;
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
    }
    public void unLockMenu() {
        mIsLocked = false;
        getSlidingMenu().setSlidingEnabled(true);
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
    }

    @Override
    public boolean dispatchTouchEvent( MotionEvent ev ) {
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(ev);

        // Focus is read before dispatch. The soft keyboard is hidden when a touch that started on
        // an EditText is released outside the bounds of the view focused after it, if any.
        if (v instanceof EditText && getCurrentFocus() != null) {
            View w = getCurrentFocus( );
            int scrcoords[] = new int[ 2 ];
            w.getLocationOnScreen( scrcoords );
            // Turns the raw touch point into the parent coordinates the bounds use. With the view
            // at screen x 100 and left 20, a raw x of 90 gives 10, which is below left and so
            // counts as outside.
            float x = ev.getRawX( ) + w.getLeft( ) - scrcoords[ 0 ];
            float y = ev.getRawY( ) + w.getTop( ) - scrcoords[ 1 ];

            if (ev.getAction() == MotionEvent.ACTION_UP &&
                    ( x < w.getLeft( ) || x >= w.getRight( ) ||
                            y < w.getTop( ) || y > w.getBottom( ) ) )
            {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
            }
        }
        return ret;
    }

    /**
     * Creates the shared bundle on first use and returns the same one afterwards.
     */
    public Bundle getTemporaryState() {
        if(sharedTempState == null)
            sharedTempState = new Bundle();

        return sharedTempState;
    }
}
