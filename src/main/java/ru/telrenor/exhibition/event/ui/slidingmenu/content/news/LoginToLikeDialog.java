package ru.telrenor.exhibition.event.ui.slidingmenu.content.news;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import ru.telrenor.exhibition.event.ui.slidingmenu.content.ExitFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.mea.medlab2018.R;

/**
 * Dialog with two buttons. One closes it and opens the exit screen, and the other just closes it.
 * The hosting context must be a SlidingMenuActivity, or the cast in the first button's handler
 * fails when that button is tapped.
 */
public class LoginToLikeDialog extends Dialog {
    private Context mContext;

    public LoginToLikeDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_login_to_like);
        mContext = context;

        findViewById(R.id.buttonRecover).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the fragment swap, so it does not stay on top of
                // the new content.
                dismiss();
                ((SlidingMenuActivity) mContext)
                        .putContentOnTop(new ExitFragment());
            }
        });

        findViewById(R.id.buttoncCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // A transparent window background lets only the layout's own drawing show around the
        // content.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    /**
     * Nothing inside this class reads or sets this field.
     */
    public NewsDatailFragment detailFragment;
}
