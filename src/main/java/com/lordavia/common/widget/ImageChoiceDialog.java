/*
 * A dialog with two buttons whose text and click callbacks the caller supplies. The constructor
 * finds both buttons and sends their clicks to this dialog's own onClick. setFirstButton and
 * setSecondButton each set a label, make the button visible and store a callback. onClick then
 * dismisses the dialog and calls the stored callback, if there is one, with the clicked view.
 */
package com.lordavia.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.StringRes;
import android.support.annotation.StyleRes;
import android.view.View;
import android.widget.Button;

import com.lordavia.audiofitplus.R;

public class ImageChoiceDialog extends Dialog implements View.OnClickListener {
    private View.OnClickListener firstClickListener;
    private View.OnClickListener secondClickListener;
    private Button firstButton;
    private Button secondButton;

    public ImageChoiceDialog(Context context) {
        this(context, R.style.default_dialog);
    }

    public ImageChoiceDialog(Context context, @StyleRes int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_select_image_layout);
        firstButton = findViewById(R.id.but1);
        secondButton = findViewById(R.id.but2);

        firstButton.setOnClickListener(this);
        secondButton.setOnClickListener(this);
    }

    public void setFirstButton(@StringRes int btnTextId, View.OnClickListener listener) {
        firstButton.setText(btnTextId);
        // Calling a setter is what makes its button visible, and a null listener is allowed;
        // clicking that button then only dismisses the dialog.
        firstButton.setVisibility(View.VISIBLE);
        firstClickListener = listener;
    }

    public void setSecondButton(@StringRes int btnTextId, View.OnClickListener listener) {
        secondButton.setText(btnTextId);
        secondButton.setVisibility(View.VISIBLE);
        secondClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.but1) {
            // The dialog is dismissed before the callback runs, so the callback sees it already
            // closing. Views with any other id are ignored.
            dismiss();
            if (firstClickListener != null)
                firstClickListener.onClick(v);
        } else if (v.getId() == R.id.but2) {
            dismiss();
            if (secondClickListener != null)
                secondClickListener.onClick(v);
        }

    }
}
