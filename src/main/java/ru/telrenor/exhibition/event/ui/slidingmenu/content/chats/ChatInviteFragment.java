/*
 * Lets the user pick contacts either to open a one-to-one chat or to build or extend a group chat;
 * the mode comes from the "group_chat", "new_chat" and "chat_id" arguments. The inner adapter
 * sorts the chat contacts by full name and filters them by a lower-cased substring typed into the
 * filter field. In group mode, row checkboxes and item clicks both write into the fragment's ids
 * set, which the adapter shares for redrawing checks. The action button then creates a new group
 * chat from that set or invites the set into an existing chat. When the ApiService reports updated
 * contacts, the list is rebuilt and the current filter is applied again.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.chats;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ChatInfo;
import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.service.NetworkUtil;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.ImageLoader;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.medlab2018.R;

public class ChatInviteFragment extends BaseItemFragment implements 
   View.OnClickListener, TextWatcher, TextView.OnEditorActionListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
	
	private static int mItemName = R.string.group_chat;

    /**
     * Four cases: new group gives the create-group header; existing group gives the invite header;
     * both non-group cases give the create-chat header.
     */
    @Override
    public String getHeaderTitle(Activity activity) {
        return isNewChat() ? 
                (isGroupChat() ? activity.getString(R.string.create_group_chat_header) : activity.getString(R.string.create_chat_header)) :
                    (isGroupChat() ?  activity.getString(R.string.invite_to_chat_header) : activity.getString(R.string.create_chat_header)) ; 
    }

	ContactListAdapter mAdapter;
	/**
	 * Ids of the checked contacts. The adapter gets this same set object, so checks survive
	 * scrolling and refiltering. A HashSet also makes adding or removing an id twice harmless.
	 */
	HashSet<Integer> ids = new HashSet<Integer>();
	boolean isGroupChat() {
		// Missing arguments mean not a group chat.
		return getArguments() != null && getArguments().getBoolean("group_chat", false);
	}
	
	boolean isNewChat() {
		// Missing arguments count as a new chat, so a fragment with no arguments behaves as a new
		// one-to-one chat.
		return (getArguments() == null || getArguments().getBoolean("new_chat", false));
	}
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflator.inflate(R.layout.fragment_chat_invite, null);
        final EditText filter = (EditText)view.findViewById(R.id.filter);
        filter.addTextChangedListener(this);
        filter.setOnEditorActionListener(this);
        view.findViewById(R.id.search_close_icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
				filter.setText("");
				performFilter();
			}
		});
        
        // Group mode keeps only contacts whose role allows group chat. One-to-one mode hands the
        // raw list straight to the adapter, which sorts whatever list it gets in place.
        ArrayList<ContactInfo> rawcontacts = getEventInfo().chatContacts(getUserInfo().me.id);
        ArrayList<ContactInfo> contacts = new ArrayList<ContactInfo>();
        //add only those contacts who can take part in group chats
        if (isGroupChat()) {
        	for(ContactInfo contact: rawcontacts) {
                if (contact.role.canGroupChat()) {  
        		    contacts.add(contact);
                }  
        	}
        } else {
        	contacts = rawcontacts;
        }

        mAdapter = new ContactListAdapter(contacts);
        mAdapter.setCbIds(ids);
        // Checkboxes are shown only in group mode; in one-to-one mode a row click starts the chat
        // directly.
        mAdapter.setCbVisibility(isGroupChat() ? View.VISIBLE : View.GONE);
        mAdapter.myTeam = getUserInfo().me.my_team;
        ((ListView) view.findViewById(R.id.list)).setAdapter(mAdapter);
        ((ListView) view.findViewById(R.id.list)).setOnItemClickListener(this);
        
        if (!isGroupChat()) {
        	view.findViewById(R.id.start_new_chat).setVisibility(View.GONE);
        }

        // The button text is changed only in group mode; in one-to-one mode the button has already
        // been hidden.
        Button actionButton = (Button) view.findViewById(R.id.start_new_chat);
        if (isGroupChat()) {
            if (isNewChat()) {
                actionButton.setText("Создать чат");
            }
            else {
                actionButton.setText(getString(R.string.invite_participants));
            } 
        }
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isGroupChat()) {
                   if (isNewChat()) {
                       createNewGroupChat();
                   }
                   else {
                       inviteMoreUsers();
                   }
                } 
            }
        });
        //reload the list once the contacts have been updated
        getApiService().getUpdateForContacts(new Runnable() {
			@Override
			public void run() {
				// Any failure while rebuilding the list is logged here instead of escaping into
				// the ApiService's callback.
				try {
					reloadContacts();
				} catch(Throwable ex) {
					Log.e("SBE/Experts", ex.getMessage(), ex);
				}
			}
		});
        return view;
    }
    
    /**
     * Same role filtering as onCreateView. setContacts only replaces the unfiltered source, so
     * performFilter must follow for the visible list to change.
     */
    void reloadContacts() {
        ArrayList<ContactInfo> rawcontacts = getEventInfo().chatContacts(getUserInfo().me.id);
        ArrayList<ContactInfo> contacts = new ArrayList<ContactInfo>();
        //add only those contacts who can take part in group chats
        if (isGroupChat()) {
        	for(ContactInfo contact: rawcontacts) {
                if (contact.role.canGroupChat()) {  
        		    contacts.add(contact);
                }  
        	}
        } else {
        	contacts = rawcontacts;
        }
		mAdapter.setContacts(contacts);
		performFilter();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returning true consumes the editor action after filtering.
		performFilter();
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.find: {
			performFilter();
			break;
		}
		}
	}

	void performFilter() {
		// The current text is read from the filter field, so this works the same whether it is
		// called from the keyboard action, the clear icon or a reload.
		String text = ((EditText) getView().findViewById(R.id.filter)).getText().toString();
		mAdapter.getFilter().filter(text);
		
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			// This also hides the soft keyboard. If no view has focus or the activity is gone, the
			// call throws and the empty catch ignores it; the filter request has already been
			// issued by then.
			inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
		}
	}
	
    @Override
    public  void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's tag is the contact set in the adapter's getView.
        ContactInfo contact = (ContactInfo) view.getTag();
        final int contact_id = contact.id;
        if (!isGroupChat()) {
            // allow_chat selects the message: allowed but not installed gives the "app not
            // installed" toast, and not allowed gives the "user refused messages" toast.
            if (!contact.allow_chat || !contact.app_installed) {
                ViewUtils.createToastDialog(getActivity(), contact.allow_chat ? 
                        "Пользователь не установил приложение" : "Пользователь запретил прием сообщений", Toast.LENGTH_LONG).show();
                return;
            } 
            createNewChat(contact_id);
        } else {
            if (!contact.allow_chat || !contact.app_installed) {
                ViewUtils.createToastDialog(getActivity(), contact.allow_chat ? 
                        "Пользователь не установил приложение" : "Пользователь запретил прием сообщений", Toast.LENGTH_LONG).show();
                return;
            } 
            CheckBox cb  = (CheckBox)view.findViewById(R.id.contact_checkbox);
            // Toggling the checkbox also fires onCheckedChanged, which updates ids as well. The
            // second add or remove below leaves the set the same.
            cb.setChecked(!cb.isChecked());
            if (cb.isChecked()) {
                ids.add(contact_id);
            } else {
                ids.remove(contact_id);
            }
        }
    }
     /**
      * With no connection, a toast is shown and nothing changes. Otherwise an existing chat with
      * the contact is reused; if there is none, a chat is created locally, added to the user's
      * chats and posted to the server. Either way the screen switches to that chat.
      */
     void createNewChat(final int contact_id) {
        if (NetworkUtil.getConnectivityStatus(getActivity()) == NetworkUtil.TYPE_NOT_CONNECTED) {
            ViewUtils.createToastDialog(getActivity(), R.string.no_network_connection_here, Toast.LENGTH_LONG).show();
            return;
        }           
        ApiService api = getApiService();
        ChatInfo chat = getUserInfo().findChatWithContactId(contact_id);
        if (chat  == null) {
            ContactInfo contact = getEventInfo().findContactById(contact_id);
            chat =  new ChatInfo(contact);
            getUserInfo().chats.add(chat);
            api.postStartChat(chat, contact_id);            
        } else {
            // For a chat that already exists, the contact is added and invited again, and the chat
            // is activated for the current user.
            addContactToChat(chat.id, contact_id);
            chat.activate(getUserInfo().me.id);
        }
        switchToChat(chat.id);
    }
     void switchToChat(int chat_id) {
         // The chat screen receives the id under the "chat_id" key and is placed on top of the
         // current content.
         final Fragment chatFragment = new ChatMessagesFragment();
         final Bundle args = new Bundle();
         args.putInt("chat_id", chat_id);
         chatFragment.setArguments(args);
         ((SlidingMenuActivity) getActivity()).replaceContentOnTop(chatFragment);
     }
     
     void addContactToChat(int chat_id, int contact_id) {
         ChatInfo chat = getUserInfo().findChatById(chat_id);
         if (chat != null) {
             ContactInfo contact = getEventInfo().findContactById(contact_id);
             chat.addContact(contact);
             getApiService().postChatInvite(chat_id, contact_id);
         }
     }
     void createNewGroupChat() {
         // An empty selection shows a toast and stops before the network check.
         if (ids.size() == 0) {
             ViewUtils.createToastDialog(getActivity(), "Пожалуйста, выберите хотя бы одного участника", Toast.LENGTH_LONG).show();
             return;
         }
         if (NetworkUtil.getConnectivityStatus(getActivity()) == NetworkUtil.TYPE_NOT_CONNECTED) {
             ViewUtils.createToastDialog(getActivity(), R.string.no_network_connection_here, Toast.LENGTH_LONG).show();
             return;
         }
         ArrayList<Integer> listIds = new ArrayList<Integer>();
         ChatInfo chat = new ChatInfo(getUserInfo().me);
         Log.d("SBE/IDS", "ids:" + ids);
         // HashSet iteration order is unspecified, so the order of listIds and of the added
         // contacts need not match the order in which they were checked.
         for (int id: ids) {
             Log.d("SBE/IDS", "ID:" + id);         
             listIds.add(id);
             chat.addContact(getEventInfo().findContactById(id));
         }
         getUserInfo().chats.add(chat);
         getApiService().postStartGroupChat(chat, listIds);
         switchToChat(chat.id);
     }
     void inviteMoreUsers() {
    	 if (ids.size() == 0) {
             ViewUtils.createToastDialog(getActivity(), "Пожалуйста, выберите хотя бы одного участника", Toast.LENGTH_LONG).show();
             return;
         }
         if (NetworkUtil.getConnectivityStatus(getActivity()) == NetworkUtil.TYPE_NOT_CONNECTED) {
             ViewUtils.createToastDialog(getActivity(), R.string.no_network_connection_here, Toast.LENGTH_LONG).show();
             return;
         }
         // The target chat comes from the "chat_id" argument. One invite is posted per selected
         // id, and the content then steps back to the previous screen.
         ChatInfo chat = getUserInfo().findChatById(getArguments().getInt("chat_id"));
         for (int id: ids) {
             chat.addContact(getEventInfo().findContactById(id));
             getApiService().postChatInvite(chat.id, id);
         }
         ((SlidingMenuActivity) getActivity()).makeContentStepBack();
     }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        // The contact comes from the checkbox tag set in getView.
        ContactInfo contact = (ContactInfo)view.getTag(); 
        int contact_id = contact.id;
        if (isChecked) {
           ids.add(contact_id);
        } else {
           ids.remove(contact_id);
        }
    }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The clear icon is visible only while the field has text.
		String text = s.toString().toLowerCase();
		if (text.length() > 0) {
			getView().findViewById(R.id.search_close_icon).setVisibility(View.VISIBLE);
		} else {
			getView().findViewById(R.id.search_close_icon).setVisibility(View.GONE);
		}
		
		String query = ((EditText) getView().findViewById(R.id.filter)).getText().toString();
		// The list is filtered on every keystroke; unlike performFilter, this leaves the keyboard
		// open.
		mAdapter.getFilter().filter(query);		
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}
	
	/**
	 * mOriginalList is the unfiltered, sorted source and mList is what the rows show. getCount and
	 * getView use only mList, so the list given to the superclass constructor is never read by
	 * them.
	 */
	private class ContactListAdapter extends ArrayAdapter<ContactInfo> implements Filterable {
		static final boolean NEED_TEAM_SORT = false;
        
		String myTeam;
		String text = "";
		private String mHighlightText = "";
		HashSet<Integer> cbIds = new HashSet<Integer>();
		int cbVisibility = View.GONE;
		
		List<ContactInfo> mList;
		List<ContactInfo> mOriginalList;
	    ImageLoader imgLoader;
	
		@SuppressWarnings("unchecked")
		public ContactListAdapter(ArrayList<ContactInfo> contacts) {
			super(getActivity(), R.layout.contact_row2, contacts);
			sort(contacts);
			mList = contacts;
			// Both start as the same list, so before any filter runs, all contacts are shown.
			mOriginalList = contacts;
	    	imgLoader = EventApplication.getInstance().getImageLoader();
		}
        public void setCbIds(HashSet<Integer> ids) {
            cbIds = ids;
        }
        public void setCbVisibility(int value) {
            cbVisibility = value;
        }
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so every view inside is reset below to avoid showing a
			// previous contact's state.
			final View view = (convertView != null) ? convertView : View.inflate(getContext(), R.layout.contact_row2, null);

			final ContactInfo contact = mList.get(position);
			ContactInfo lastContact = null;
			if (position > 0) {
				lastContact = mList.get(position - 1);
			}

			// The first case-insensitive match is coloured red. For example, with highlight "pet"
			// and name "Ivan Petrov", index 5 gives a span over 5..8. The highlight text is
			// assumed to be lower case, because only the name is lower-cased here.
			SpannableString fullNameSpannable = new SpannableString(contact.getFullName());
			int redColor = view.getResources().getColor(R.color.specific_red);
			if (!TextUtils.isEmpty(mHighlightText)) {
				int i = contact.getFullName().toLowerCase().indexOf(mHighlightText);
				if (i != -1) {
					fullNameSpannable.setSpan(new ForegroundColorSpan(redColor), i, i + mHighlightText.length(), 
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			
			((TextView) view.findViewById(R.id.fullName)).setText(fullNameSpannable);
            ((TextView) view.findViewById(R.id.speaker_job)).setText(contact.job_title);
            ((TextView) view.findViewById(R.id.speaker_company)).setText(contact.company_name);
            
			final ImageView image = (ImageView) view.findViewById(R.id.photo);
			// The placeholder and tag are reset on every bind, so a recycled row never keeps the
			// previous contact's photo URL. Only URLs starting with "http" are handed to the image
			// loader.
			image.setImageResource(R.drawable.ic_profile_no_photo);
			image.setTag("dummy");
			
			if (contact.photo_url != null && contact.photo_url.startsWith("http"))  {
	            image.setTag(contact.photo_url);
	            imgLoader.DisplayImage(contact.photo_url, R.drawable.ic_profile_no_photo, image);
			}
			
			view.setTag(contact);

			final CheckBox cb = (CheckBox) view.findViewById(R.id.contact_checkbox);
			cb.setVisibility(cbVisibility);
			// The listener and tag are set before setChecked, so the callback that setChecked may
			// fire reads this row's contact and writes back the same state it read from cbIds.
			cb.setOnCheckedChangeListener(ChatInviteFragment.this);
			cb.setTag(contact);
			if (cbIds.contains(contact.id)) {
			    cb.setChecked(true);
			} else {
			    cb.setChecked(false);
			}

			ImageView chatStatus = (ImageView) view.findViewById(R.id.chat_status);
			// The checkbox is enabled only when allow_chat and app_installed are both true. Every
			// other combination shows the disabled icon.
			if (contact.allow_chat) {
				cb.setEnabled(true);
				if (!contact.app_installed) {
	                chatStatus.setImageResource(R.drawable.ic_chat_disabled_cb);
	                cb.setEnabled(false);
				}
				else {
	                chatStatus.setImageResource(R.drawable.ic_chat_allowed_cb);
				}
			} else {
				cb.setEnabled(false);
				if (!contact.app_installed) {
		            chatStatus.setImageResource(R.drawable.ic_chat_disabled_cb);
				}
				else
		            chatStatus.setImageResource(R.drawable.ic_chat_disabled_cb);
			}
			
			// The status icon is shown only in one-to-one mode.
			if (isGroupChat()) {
				chatStatus.setVisibility(View.GONE);
			}
			else {
				chatStatus.setVisibility(View.VISIBLE);
			}

			return view;
		}
	
		Filter mFilter;
	
		@Override
		public Filter getFilter() {
			// One Filter for the adapter: its single worker thread takes the queries in order and
			// drops those a newer one replaces.
			if (mFilter != null) {
				return mFilter;
			}
			return mFilter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// The query is lower-cased here, so the lower-cased contains check in
					// applyFilters is case-insensitive.
					text = constraint.toString().toLowerCase();
	
					List<ContactInfo> filtered = applyFilters();
	
					FilterResults results = new FilterResults();
					results.count = filtered.size();
					results.values = filtered;
	
					return results;
				}
	
				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// The filtered list is sorted before it replaces mList, and the redraw
					// follows.
					sort((List<ContactInfo>) results.values);
					mList = (List<ContactInfo>) results.values;
	
					notifyDataSetChanged();
				}
			};
		}
	
		private void sort(List<ContactInfo> list) {
			Collections.sort(list, new Comparator<ContactInfo>() {
				@Override
				public int compare(ContactInfo lhs, ContactInfo rhs) {
					// Names are compared ignoring case, so "anna" and "Anna" sort together.
					return lhs.getFullName().compareToIgnoreCase(rhs.getFullName());
				}
			});
		}
	
		@Override
		public int getCount() {
			return mList.size();
		}
	
		List<ContactInfo> applyFilters() {
			List<ContactInfo> filtered = new ArrayList<ContactInfo>();
			// An empty query keeps every contact. With query "an", "Ivan Petrov" and "Anna K" are
			// kept and "Oleg" is dropped.
			for (int i = 0; i < mOriginalList.size(); i++) {
				ContactInfo contact = mOriginalList.get(i);
				boolean acceptable = true;

				if (!TextUtils.isEmpty(text)) {
					acceptable &= contact.getFullName().toLowerCase().contains(text);
				}
				
				if (acceptable) {
					filtered.add(contact);
				}
			}
			return filtered;
		}
	
		public void setHighlight(String text) {
			mHighlightText = text;
			notifyDataSetChanged();
		}
		
		/**
		 * The new source is sorted and stored, but mList still holds the old filtered list until
		 * the next filter run.
		 */
		public void setContacts(List<ContactInfo> newContacts) {
			sort(newContacts);
			mOriginalList = newContacts;
		}
	}

  
}
