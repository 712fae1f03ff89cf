/*
 * A dialog with an optional title, an optional star image and an OK button and a Cancel button.
 * The setters put text into views of the layout and make them visible. Both buttons route to this
 * dialog's onClick, which dismisses it first and then calls the matching stored listener, if there
 * is one.
 */
package com.lordavia.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.StringRes;
import android.support.annotation.StyleRes;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordavia.audiofitplus.R;

/**
 * 两边带按钮的Dialog
 */
public class TitledDialog extends Dialog implements View.OnClickListener {
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;
    private TextView titleView;
    private Button okButton;
    private Button cancelButton;
    private ImageView starImage;

    public TitledDialog(Context context) {
        this(context, R.style.default_dialog);
    }

    public TitledDialog(Context context, @StyleRes int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_default_layout);
        titleView = findViewById(R.id.tvTitle);
        okButton = findViewById(R.id.butOK);
        cancelButton = findViewById(R.id.butCancel);
        starImage = findViewById(R.id.dlgIvFiveStar);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }


    /**
     * Both setTitle overrides write into the layout's own title view and show it, rather than
     * using the window title of the base Dialog.
     */
    @Override
    public void setTitle(@StringRes int stringId) {
        titleView.setText(stringId);
        titleView.setVisibility(View.VISIBLE);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    /**
     * Nothing here hides the star again once it is shown.
     */
    public void showStarImage() {
        starImage.setVisibility(View.VISIBLE);
    }

    /**
     * Each button setter only sets the label, makes the button visible and stores the callback. A
     * null callback leaves a button that just dismisses the dialog.
     */
    public void setPositiveButton(@StringRes int btnTextId, View.OnClickListener listener) {
        okButton.setText(btnTextId);
        okButton.setVisibility(View.VISIBLE);
        positiveListener = listener;
    }

    public void setNegativeButton(@StringRes int btnTextId, View.OnClickListener listener) {
        cancelButton.setText(btnTextId);
        cancelButton.setVisibility(View.VISIBLE);
        negativeListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Dismissal comes before the callback, so a callback that opens another dialog does so
        // after this one is closing.
        if (v.getId() == R.id.butOK) {
            dismiss();
            if (positiveListener != null)
                positiveListener.onClick(v);
        } else if (v.getId() == R.id.butCancel) {
            dismiss();
            if (negativeListener != null)
                negativeListener.onClick(v);
        }

    }
}
