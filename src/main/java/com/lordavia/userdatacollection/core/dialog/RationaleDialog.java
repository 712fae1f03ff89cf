/*
 * Builds a non-cancelable dialog that lists permission descriptions and offers to open this app's
 * settings page. The body is built from the values of the supplied map, joined as HTML lines, and
 * a fixed tip text sits below it. The positive button runs the caller's listener first and then
 * launches the system app-details screen. The negative button only calls its listener, and the
 * AlertDialog closes on either button by its standard behavior.
 */
package com.lordavia.userdatacollection.core.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.lordavia.userdatacollection.cuebiq.R;

import java.util.Iterator;
import java.util.Map;

/**
 * 用于说明未获取收集用户数据所需要权限时的提示。
 */
public class RationaleDialog {
    /**
     * 构建提示说明的dialog
     */
    public static class RationaleBuilder {
        private Context context;
        private AlertDialog.Builder builder;
        /**
         * Only the values are shown; keys are ignored when the body is built.
         */
        private Map<String, String> permissions;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public RationaleBuilder(Context context) {
            this.context = context;
            builder = new AlertDialog.Builder(context);
        }

        /**
         * 设置需要说明的权限列表。key指定权限名，value是权限说明。
         * @param permissions 权限列表。
         * @return
         */
        public RationaleBuilder setPermissions(Map<String, String> permissions) {
            this.permissions = permissions;
            return this;
        }

        /**
         * 设置Cancel按钮的单击监听。
         * @param listener 监听器
         * @return
         */
        public RationaleBuilder setNegativeListener(DialogInterface.OnClickListener listener) {
            this.negativeListener = listener;
            return this;
        }

        /**
         * 设置Confirm按钮的单击监听。单击时将跳转到本应用的权限设置。
         * @param listener 监听器
         * @return
         */
        public RationaleBuilder setPositiveListener(DialogInterface.OnClickListener listener) {
            this.positiveListener = listener;
            return this;
        }

        /**
         * 创建对话框。
         * @return
         */
        public AlertDialog create() {
            View view = View.inflate(context, R.layout.udc_rationale_dlg, null);
            TextView bodyView = view.findViewById(R.id.msg_body);
            // A null or empty map leaves the body view with whatever the layout defines.
            if (permissions != null && permissions.size() > 0) {
                StringBuilder sBuilder = new StringBuilder();
                // Lines appear in the map's iteration order, which for a HashMap is not the
                // insertion order.
                Iterator<Map.Entry<String, String>> it = permissions.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> entry = it.next();
                    sBuilder.append(entry.getValue());
                    // Every entry is followed by a break, so two descriptions A and B become
                    // A<br>B<br> with a trailing break.
                    sBuilder.append("<br>");
                }
                bodyView.setText(Html.fromHtml(sBuilder.toString()));
                bodyView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            TextView tipView = view.findViewById(R.id.permission_tip);
            tipView.setText(Html.fromHtml(context.getString(R.string.udc_tip_request_permission)));
            tipView.setMovementMethod(LinkMovementMethod.getInstance());
            // setCancelable(false) keeps back presses and outside taps from closing the dialog, so
            // only a button can.
            return builder.setView(view)
                    .setCancelable(false)
                    .setTitle(R.string.udc_label_about_permission)
                    .setPositiveButton(R.string.udc_label_set_permission, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (positiveListener != null) {
                                // The caller's listener runs before the settings screen is
                                // launched.
                                positiveListener.onClick(dialogInterface, i);
                            }
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The package: URI identifies which app's details page the settings
                            // screen opens.
                            intent.setData(Uri.parse("package:" + context.getPackageName()));
                            // NEW_TASK is required when the context is not an Activity, since
                            // starting an activity from another kind of context fails without it.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Dismissal here comes from the standard AlertDialog button handling;
                            // this handler only forwards the click.
                            if (negativeListener != null) {
                                negativeListener.onClick(dialogInterface, i);
                            }
                        }
                    })
                    .create();
        }

        /**
         * 显示对话框。
         * @return
         */
        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
