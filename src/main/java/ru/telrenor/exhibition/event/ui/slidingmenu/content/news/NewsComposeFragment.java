/*
 * Form for writing a news post with a title and a body. A live counter shows how many of 2000
 * characters remain. Saving checks the body, shows a progress dialog that cannot be cancelled,
 * then passes success and failure hooks to the API service's postNews. The success hook shows a
 * confirmation and returns to the previous screen when that confirmation is closed. The failure
 * hook shows an error and keeps the form open. Cancel returns to the previous screen straight
 * away.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.news;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ru.telrenor.exhibition.event.service.ApiResponseRunnable;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.medlab2018.R;

public class NewsComposeFragment extends BaseItemFragment {
    private static int mItemName = R.string.add_news;

    ProgressDialog mProgressDialog;
    private TextView mTextView;
    private EditText mEditText;
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Recomputed on every edit from the body length. For example, 150 typed characters
            // show 1850. If the field accepts more than 2000 characters, the number goes negative.
            mTextView.setText(getString(R.string.news_chars_left) + String.valueOf(2000 - s.length()));
        }

        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The save handler re-reads both fields from this inflated view at click time, so it
        // always sends the current text.
        final View out = inflater.inflate(R.layout.news_compose_form, container, false);

        out.findViewById(R.id.note_button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        out.findViewById(R.id.note_button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postNews(
                        ((EditText) out.findViewById(R.id.note_title)).getText().toString(),
                        ((EditText) out.findViewById(R.id.note_body)).getText().toString());
            }
        });

        // A new progress dialog is built every time the view is created. It is not cancelable, so
        // the user cannot close it while the request runs, and only the hooks dismiss it.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.news_posting));
        mProgressDialog.setCancelable(false);

        mEditText = (EditText) out.findViewById(R.id.note_body);
        mEditText.addTextChangedListener(mTextEditorWatcher);

        mTextView = (TextView) out.findViewById(R.id.remaining_counter);

        return out;
    }

    public void postNews(String title, String body)
    {
        // The body must hold some non-whitespace and be at most 1999 characters. A body of exactly
        // 2000 characters is rejected even though the counter shows 0. The title is not checked.
        boolean bodyOk = body.trim().length() > 0 && body.length() < 2000;

        if (!bodyOk) {
            ViewUtils.createToastDialog(getActivity(), getString(R.string.news_text_limit), Toast.LENGTH_LONG).show();
        } else {

            ApiResponseRunnable okHook = new ApiResponseRunnable() {
                @Override
                public void run() {
                    // Either hook dismisses the progress dialog before showing its result, which
                    // it skips once the screen is gone (e.g. after a rotation).
                    mProgressDialog.dismiss();
                    if (getActivity() == null) return;
                    Dialog dialog = ViewUtils.createToastDialog(getActivity(), getString(R.string.news_sent_to_moderator), Toast.LENGTH_LONG);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The return to the previous screen waits until the user closes the
                            // confirmation, not until the post succeeds.
                            goBack();
                        }
                    });
                    dialog.show();
                }
            };

            ApiResponseRunnable failHook = new ApiResponseRunnable() {
                @Override
                public void run() {
                    mProgressDialog.dismiss();
                    if (getActivity() == null) return;
                    ViewUtils.createToastDialog(getActivity(), getString(R.string.news_failed_post), Toast.LENGTH_LONG).show();
                }
            };

            // The dialog is shown before the request starts, so that either hook has an open
            // dialog to dismiss.
            mProgressDialog.show();
            getApiService().postNews(title, body, okHook, failHook);
        }
    }

    /**
     * Closing this screen goes through the activity's normal back handling. This needs the host to
     * be a SlidingMenuActivity that is still attached.
     */
    void goBack() {
        ((SlidingMenuActivity) getActivity()).onBackPressed();
    }
}
