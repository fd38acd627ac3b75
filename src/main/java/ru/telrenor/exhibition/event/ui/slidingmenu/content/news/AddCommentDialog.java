/*
 * A comment dialog with a see-through window. The confirm button posts the trimmed text to the
 * attached news detail fragment, and the cancel button only closes.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.news;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;

import ru.telrenor.mea.medlab2018.R;

/**
 * Dialog for writing a comment; a non-blank text goes to the detail fragment's postComment.
 */
public class AddCommentDialog extends Dialog {

    public AddCommentDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_add_comment);

        findViewById(R.id.buttonRecover).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes text of only whitespace count as empty: "  " becomes "", nothing
                // is posted, and the dialog still closes.
                String text = ((EditText) findViewById(R.id.editTextComment)).getText().toString().trim();
                if (text.length() > 0) {
                    // The caller must assign detailFragment before the user can confirm non-empty
                    // text.
                    detailFragment.postComment(text);
                }
                dismiss();
            }
        });

        findViewById(R.id.buttoncCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The window background is transparent, so only the layout's own shape is drawn around the
        // content.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    /**
     * This is a public field because the owning fragment sets it after it constructs the dialog.
     */
    public NewsDatailFragment detailFragment;
}
