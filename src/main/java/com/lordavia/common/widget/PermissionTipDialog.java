/*
 * A dialog that cannot be cancelled and asks the user to grant a permission in system settings. It
 * shows two HTML-formatted resource strings, with links in the tip text made clickable. OK opens
 * this app's details screen and Cancel dismisses the dialog. Each button then reports to an
 * optional PermissionListener. The description can be replaced through setDescription.
 */
package com.lordavia.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.StyleRes;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lordavia.audiofitplus.R;

public class PermissionTipDialog extends Dialog implements View.OnClickListener {
    private Button okButton;
    private Button cancelButton;
    /**
     * This is optional; when it is null, the buttons still do their own work but nobody is
     * notified.
     */
    private PermissionListener listener;

    public void setListener(PermissionListener listener) {
        this.listener = listener;
    }

    public interface PermissionListener {
        /**
         * 转到设置界面
         */
        void onSettingsOpened();

        /**
         * 用户取消
         */
        void onCancelled();
    }

    public PermissionTipDialog(Context context) {
        this(context, R.style.default_dialog);
    }

    public PermissionTipDialog(Context context, @StyleRes int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_permission_tip);
        TextView tipRequestPermission = findViewById(R.id.tip_request_permission);
        tipRequestPermission.setText(Html.fromHtml(getContext().getString(R.string.tip_request_permission)));
        // descView is the field declared further down. setDescription later replaces this HTML
        // text with whatever CharSequence is passed in.
        descView = findViewById(R.id.desc_read_phone_state);
        descView.setText(Html.fromHtml(getContext().getString(R.string.desc_read_phone_state)));
        // Only the tip view gets LinkMovementMethod, so links in the description text do not
        // respond to taps.
        tipRequestPermission.setMovementMethod(LinkMovementMethod.getInstance());
        okButton = findViewById(R.id.butOK);
        cancelButton = findViewById(R.id.butCancel);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // With both of these off, neither the back key nor a touch outside the dialog closes it,
        // so the Cancel button is the only path that dismisses it here.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    private TextView descView;

    public void setDescription(CharSequence description) {
        descView.setText(description);
    }

    @Override
    public void onClick(View v) {
        // OK does not dismiss the dialog, so it stays showing under the settings screen unless the
        // listener closes it.
        if (v.getId() == R.id.butOK) {
            // go to settings
            openAppSettings();
            if (listener != null)
                listener.onSettingsOpened();
        } else if (v.getId() == R.id.butCancel) {
            dismiss();
            if (listener != null)
                listener.onCancelled();
        }
    }

    private void openAppSettings() {
        Intent i = new Intent();
        // NEW_TASK lets startActivity work from the dialog's context even when that context is not
        // an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // API 9 and above open the app details screen through a "package:" URI. API 8 and below
        // target the settings app's activity by class name and pass the package in an extra.
        // Together the two branches cover every SDK level.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(Uri.fromParts("package", getContext().getPackageName(), null));
        } else if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            i.setAction(Intent.ACTION_VIEW);
            i.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            i.putExtra("com.android.settings.ApplicationPkgName", getContext().getPackageName());
        }
        getContext().startActivity(i);
    }
}
