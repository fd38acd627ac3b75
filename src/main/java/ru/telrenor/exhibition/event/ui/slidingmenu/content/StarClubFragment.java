/*
 * Shows the star club vote form, where a tutor or curator enters a name and a division. The fields
 * are filled from the current user's stored vote. If a name is already stored, the fields are
 * disabled and the answer area is replaced by the already-voted view. On send, both fields must be
 * non-blank. The vote is then posted through the ApiService and written back into the user's
 * contact info, so a later onCreateView opens in the locked state.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.model.UserRole;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.medlab2018.R;

/**
 * StarClub tutors and curators vote
 */
public class StarClubFragment extends BaseItemFragment {

	private static int mItemName = R.string.item_star_club;
    private static int mItemIcon = R.drawable.ic_menu_participants;
    private static int mItemIconSmall = R.drawable.ic_menu_participants_small;
    /**
     * StarClub item is visible only
     * - if the star club content is enabled
     * - and the current user is tutor or curator
     */
    public static boolean isVisibleForUser() {
    	return getEventInfo().contentVisibility.starclub && isVisibleForRole();
    }
    
	/**
	 * Only TUTOR and CURATOR return true; any other role, null included, fails both comparisons
	 * and returns false.
	 */
	public static boolean isVisibleForRole() {
		return getUserInfo().me.role == UserRole.TUTOR || getUserInfo().me.role == UserRole.CURATOR;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null root, so the container's layout params are not applied to the root
		// view.
		final View out = inflater.inflate(R.layout.slidingmenu_star_club, null);
		
		final ContactInfo me = getUserInfo().me;

		//put hints in italic
		EditText editText = (EditText) out.findViewById(R.id.vote_name);
		editText.setHint(Html.fromHtml("<i>" + editText.getHint().toString() + "</i>"));
		// A missing stored vote becomes empty text, so a user who has not voted sees the italic
		// hint rather than the literal "null".
		editText.setText(me.voted_for_name == null ? "" : me.voted_for_name);
		
		editText = (EditText) out.findViewById(R.id.vote_division);
		editText.setHint(Html.fromHtml("<i>" + editText.getHint().toString() + "</i>"));
		editText.setText(me.voted_for_division == null ? "" : me.voted_for_division);
		
		//disable edittexts and send button if user has already voted
		if (!TextUtils.isEmpty(me.voted_for_name)) {//if we know already for whom he/she voted
			((EditText)out.findViewById(R.id.vote_name)).setEnabled(false);
			((EditText)out.findViewById(R.id.vote_division)).setEnabled(false);
			// The input area is hidden and the already-voted view is shown, so only one of the two
			// is visible at a time.
			out.findViewById(R.id.answer_wrapper).setVisibility(View.GONE);
			out.findViewById(R.id.already_voted).setVisibility(View.VISIBLE);
		}
		
		out.findViewById(R.id.help_question_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both fields are looked up again through the captured root view, so the values
				// read are those on screen at click time.
				EditText edit = (EditText) out.findViewById(R.id.vote_name);
                String name = edit.getText().toString();
                // Trimming is used only for the emptiness check, so "   " is rejected, but "
                // Ivanov " is posted with its spaces kept.
                if (name != null && !TextUtils.isEmpty(name.trim())) {
                	edit = (EditText) out.findViewById(R.id.vote_division);
                    String division = edit.getText().toString();
                    if (division != null && !TextUtils.isEmpty(division.trim())) {
                        // The thank-you toast is shown before the vote is posted, so it appears
                        // whatever happens to the post.
                        ViewUtils.createToastDialog(getActivity(), "Спасибо за ваш голос", Toast.LENGTH_LONG).show();
                        ApiService api = EventApplication.getInstance().getApiService();
                        api.postStarVote(name, division);
                        
                        //disable edittexts and send button after we've got the vote
                        ((EditText)out.findViewById(R.id.vote_name)).setEnabled(false);
            			((EditText)out.findViewById(R.id.vote_division)).setEnabled(false);
                        
                        // Storing the vote in the shared user info is what the locked-state check
                        // in onCreateView reads next time; without it, reopening the screen would
                        // allow a second vote.
                        getUserInfo().me.voted_for_name = name;
                        getUserInfo().me.voted_for_division = division;

            			out.findViewById(R.id.answer_wrapper).setVisibility(View.GONE);
            			out.findViewById(R.id.already_voted).setVisibility(View.VISIBLE);
                    } else {
                        ViewUtils.createToastDialog(getActivity(), "Пожалуйста, укажите отдел", Toast.LENGTH_LONG).show();
                    }
                } else {
                    ViewUtils.createToastDialog(getActivity(), "Пожалуйста, укажите ФИО", Toast.LENGTH_LONG).show();
                }
                
			}
		});
		
		return out;
	}
	@Override
	public String getHeaderTitle(Activity context) {
		return "Star Club";
	}
	
}
