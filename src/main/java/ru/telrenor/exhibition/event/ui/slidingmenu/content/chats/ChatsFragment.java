/*
 * Hosts the personal and group chat lists as two tabs and routes top-bar and context actions to
 * the screen for the selected tab. createTabs sets up the tab host with the child fragment manager
 * and adds the tabs in TABS order. It keeps each tab's title view in mIndicators, where the title
 * text serves as both tab id and view tag. The tab-change listener restyles the indicators so that
 * the selected title uses the medium typeface. handleContextMenuClick reads the current tab index,
 * where 1 is the group tab, and opens the search, delete, exit or invite screen for that tab.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.chats;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.widget.TypefaceGetter;
import ru.telrenor.mea.medlab2018.R;

public class ChatsFragment extends BaseItemFragment {
    private static int mItemName = R.string.item_chats_more;
    private static int mItemIcon = R.drawable.ic_menu_chats;
    private static int mItemIconSmall = R.drawable.ic_menu_chats_small;


    /**
     * Ordinals index mIndicators and follow the order in which tabs are added, so personal is tab
     * 0 and group is tab 1.
     */
    public enum TABS{personal_chats, group_chats}

    private TextView[] mIndicators = new TextView[TABS.values().length];

    /**
     * Whether the chats section is shown depends on the event's content visibility settings.
     */
    public static boolean isVisibleForUser() {
        return getEventInfo().contentVisibility.getChats();
    }

    /**
     * The menu counter is the user's unread chat count; the context argument is not used.
     */
    public static int getItemCounter(Context context) {
        return  getUserInfo().unreadChatCounter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View out = inflater.inflate(R.layout.slidingmenu_chats, null);

        FragmentTabHost tabHost = (FragmentTabHost) out.findViewById(android.R.id.tabhost);
        createTabs(tabHost);
        return out;
    }

    private void createTabs(FragmentTabHost tabHost) {
        // Setup must come before addTab; tab content goes into android.R.id.tabcontent of the
        // inflated layout.
        tabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);

        tabHost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        tabHost.getTabWidget().setDividerDrawable(R.drawable.divider_vertical);
        tabHost.getTabWidget().setDividerPadding(0);

        addTab(tabHost, TABS.personal_chats.ordinal(), getActivity().getString(R.string.personal_chat), PersonalChatFragment.class);
        addTab(tabHost, TABS.group_chats.ordinal(), getActivity().getString(R.string.group_chat), GroupChatFragment.class);

        // Applies the typefaces once for the first, personal tab, since the listener only reacts
        // to later changes.
        customizeIndicators((String)mIndicators[0].getTag());

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                customizeIndicators(tabId);
                }
            });

        // Users whose role cannot group chat lose the tab strip and so stay on the personal tab.
        if(!getUserInfo().me.role.canGroupChat()) {
            tabHost.getTabWidget().setVisibility(View.GONE);
        }
    }

    private void addTab(FragmentTabHost tabHost, int tabId, String tabTitle, Class contentClass) {
        TextView title = (TextView)View.inflate(getActivity(), R.layout.program_tab, null);
        title.setText(tabTitle);
        // The title text serves as both the tab spec id and the view tag, so customizeIndicators
        // can match a tab id to its view.
        title.setTag(tabTitle);
        mIndicators[tabId] = title;
        tabHost.addTab(tabHost.newTabSpec(tabTitle).setIndicator(title), contentClass, null);
    }

    private void customizeIndicators(String currentTabId) {
        for (TextView indicator : mIndicators) {
            // A slot stays null until addTab fills it, so the loop skips it.
            if(indicator == null) {
                continue;
            }
            // the selected tab uses the MEDIUM typeface, the others the REGULAR one
            if(indicator.getTag().equals(currentTabId)) {
                indicator.setTypeface(TypefaceGetter.getTypeface(getActivity(), TypefaceGetter.MEDIUM));
            } else {
                indicator.setTypeface(TypefaceGetter.getTypeface(getActivity(), TypefaceGetter.REGULAR));
            }
        }
    }

    @Override
    public boolean hasContextMenu() {
        return false;
    }

    @Override
    public MenuRecord[] getContextItems() {
        return new MenuRecord[] {
                new MenuRecord(R.string.search, R.drawable.ic_search_icon),
                };
    }

    @Override
    public void handleContextMenuClick(int titleId) {
        Log.d("SBE/handleContextMenu", "TAG:" + titleId + ":2131230843");
        SlidingMenuActivity slidingMenuActivity = SlidingMenuActivity.getSlidingMenuActivity(getActivity());
        // The tab host is looked up in the current view on each call, so the view must already
        // exist.
        FragmentTabHost tabHost = (FragmentTabHost) getView().findViewById(android.R.id.tabhost);

        BaseItemFragment deleteFragment;
        switch (titleId) {
            case R.string.search : {

                // Index 1 is the group tab; the search form is revealed only when the current
                // tab's list is non-empty, otherwise the case just breaks.
                if(tabHost.getCurrentTab() == 1) {
                    if(getUserInfo().getGroupChats().size() == 0) {
                        break;
                    }
                } else {
                    if(getUserInfo().getPersonalChats().size() == 0) {
                        break;
                    }
                }
                View v;
                v = getView().findViewById(R.id.search_form);
                if(v != null) {
                    v.setVisibility(View.VISIBLE);
                }
            } break;
            // Delete and exit push the group or personal batch screen for the current tab, again
            // only when that tab has chats.
            case R.string.delete_chat : {

                if(tabHost.getCurrentTab() == 1) {
                    if(getUserInfo().getGroupChats().size() == 0) {
                        break;
                    }
                    deleteFragment = new GroupChatDeleteFragment();
                } else {
                    if(getUserInfo().getPersonalChats().size() == 0) {
                        break;
                    }
                    deleteFragment = new PersonalChatDeleteFragment();
                }
                slidingMenuActivity.putContentOnTop(deleteFragment);
            } break;
            case R.string.exit_chat : {

                if(tabHost.getCurrentTab() == 1) {
                    if(getUserInfo().getGroupChats().size() == 0) {
                        break;
                    }
                    deleteFragment = new GroupChatExitFragment();
                } else {
                    if(getUserInfo().getPersonalChats().size() == 0) {
                        break;
                    }
                    deleteFragment = new PersonalChatExitFragment();
                }
                slidingMenuActivity.putContentOnTop(deleteFragment);
            } break;
            // New chat opens the invite screen with the new_chat and group_chat flags; on the
            // group tab it also needs a role that can group chat, otherwise nothing happens.
            case R.string.new_chat : {

                if(tabHost.getCurrentTab() == 1) {
                    if(getUserInfo().me.role.canGroupChat()) {
                        Fragment inviteFragment = new ChatInviteFragment();
                        Bundle args = new Bundle();
                        args.putBoolean("new_chat", true);
                        args.putBoolean("group_chat", true);
                        inviteFragment.setArguments(args);
                        slidingMenuActivity.putContentOnTop(inviteFragment);
                     }
                } else {
                    Fragment inviteFragment = new ChatInviteFragment();
                    Bundle args = new Bundle();
                    args.putBoolean("new_chat", true);
                    args.putBoolean("group_chat", false);
                    inviteFragment.setArguments(args);
                    slidingMenuActivity.putContentOnTop(inviteFragment);
                }

            } break;
        }

    }


    @Override
    public View getTopRightView(Activity activity) {
        // The top-right button reuses the new-chat branch, so what it opens follows the current
        // tab.
        View v = View.inflate(activity, R.layout.add_chat_top, null);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleContextMenuClick(R.string.new_chat);
            }
        });
        return v;
    }

}
