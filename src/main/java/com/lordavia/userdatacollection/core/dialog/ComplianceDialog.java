/*
 * Builds a consent dialog from a custom layout rather than the AlertDialog's own buttons and text.
 * Setters resolve string resources into fields, and create() reads those fields to fill up to
 * three HTML sections with tappable links. It also wires two anchor labels that scroll to the
 * second and third sections, and attaches confirm and cancel buttons that call the stored listener
 * and then dismiss. Setters must be called before create() or show(); a later change affects only
 * dialogs built afterwards.
 */
package com.lordavia.userdatacollection.core.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lordavia.userdatacollection.cuebiq.R;

/**
 * 合规性提示信息的dialog，用{@link ComplianceBuilder}创建，各项说明内容可由应用自行定制。
 */
public class ComplianceDialog {

    /**
     * 创建合规性提示信息的dialog
     */
    public static class ComplianceBuilder {
        /**
         * Carries only the cancelable flag and the inflated view; the title and buttons come from
         * the layout, not from this builder.
         */
        private AlertDialog.Builder builder;
        private Context context;
        private String cancelText;
        private String confirmText;
        private String anchor1Text;
        private String anchor2Text;
        /**
         * Each text field stays null until a setter resolves a non-zero resource, and null tells
         * create() to keep the layout's own content for that view.
         */
        private String bodyText;
        private String secondText;
        private String thirdText;
        private String attentionText;
        private String titleText;
        private DialogInterface.OnClickListener confirmListener;
        private DialogInterface.OnClickListener cancelListener;

        public ComplianceBuilder(Context context) {
            this.context = context;
            builder = new AlertDialog.Builder(context);
        }

        /**
         * 设置dialog是否能够被用户手动取消。默认为true。
         * @param cancelable
         * @return
         */
        public ComplianceBuilder setCancelable(boolean cancelable) {
            builder.setCancelable(cancelable);
            return this;
        }

        /**
         * 设置需要显示的内容。
         * @param bodyRes 资源ID
         * @return
         */
        public ComplianceBuilder setMessage(int bodyRes) {
            // A resource ID of 0 is treated as unset, so the previous value, or null, is kept.
            if (bodyRes != 0) {
                this.bodyText = context.getString(bodyRes);
            }
            return this;
        }

        /**
         * 设置第二段文字信息以及第一个锚点的显示标签
         * @param secondRes 第二段文字信息的资源ID
         * @param anchor1Res 第一个锚点的标签资源ID
         * @return
         */
        public ComplianceBuilder setFirstInfo(int secondRes, int anchor1Res) {
            // Each ID is checked on its own, so passing 0 for one of them keeps that text
            // unchanged while the other is updated.
            if (secondRes != 0) {
                secondText = context.getString(secondRes);
            }
            if (anchor1Res != 0) {
                anchor1Text = context.getString(anchor1Res);
            }
            return this;
        }

        /**
         * 设置第三段文字信息以及第二个锚点的显示标签
         * @param thirdRes 第三段文字信息的资源ID
         * @param anchor2Res 第二个锚点的标签资源ID
         * @return
         */
        public ComplianceBuilder setSecondInfo(int thirdRes, int anchor2Res) {
            if (thirdRes != 0) {
                thirdText = context.getString(thirdRes);
            }
            if (anchor2Res != 0) {
                anchor2Text = context.getString(anchor2Res);
            }
            return this;
        }

        /**
         * 设置cancel按钮显示的文字和监听。无论是否设置监听，单击按钮后都将关闭dialog。
         * @param cancelRes 文字资源ID
         * @param listener cancel按钮单击事件的监听
         * @return
         */
        public ComplianceBuilder setNegativeButton(int cancelRes, DialogInterface.OnClickListener listener) {
            if (cancelRes != 0) {
                this.cancelText = context.getString(cancelRes);
            }
            // The listener is stored even when cancelRes is 0, and passing null removes a listener
            // set earlier.
            this.cancelListener = listener;
            return this;
        }

        /**
         * 设置confirm按钮显示的文字和监听。无论是否设置监听，单击按钮后都将关闭dialog。
         * @param confirmRes 文字资源ID
         * @param listener confirm按钮单击事件的监听
         * @return
         */
        public ComplianceBuilder setPositiveButton(int confirmRes, DialogInterface.OnClickListener listener) {
            if (confirmRes != 0) {
                this.confirmText = context.getString(confirmRes);
            }
            this.confirmListener = listener;
            return this;
        }

        /**
         * 创建对话框。
         * @return
         */
        public AlertDialog create() {
            // The view is inflated with no parent, so each create() call builds a fresh view tree
            // and a separate dialog.
            View view = View.inflate(context, R.layout.udc_compliance_dlg, null);
            final ScrollView scrollView = view.findViewById(R.id.scrollView);
            final TextView bodyView = view.findViewById(R.id.message1);
            // Html.fromHtml parses the text as markup, and LinkMovementMethod makes links in it
            // respond to taps; the same pair is used for every section below.
            if (bodyText != null) {
                bodyView.setVisibility(View.VISIBLE);
                bodyView.setText(Html.fromHtml(bodyText));
                bodyView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            // Tapping the header returns the scroll view to the top.
            view.findViewById(R.id.topPanel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scrollView.smoothScrollTo(0, 0);
                }
            });
            if (titleText != null) {
                ((TextView)view.findViewById(R.id.alertTitle)).setText(titleText);
            }
            final TextView secondView = view.findViewById(R.id.message2);
            if (secondText != null) {
                secondView.setVisibility(View.VISIBLE);
                secondView.setText(Html.fromHtml(secondText));
                secondView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            if (thirdText != null) {
                TextView thirdView = view.findViewById(R.id.message3);
                thirdView.setVisibility(View.VISIBLE);
                thirdView.setText(Html.fromHtml(thirdText));
                thirdView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            if (anchor1Text != null) {
                TextView anchor1View = view.findViewById(R.id.anchor1);
                anchor1View.setText(anchor1Text);
                anchor1View.setVisibility(View.VISIBLE);
                anchor1View.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Heights are read at tap time, after layout, so they reflect the sections
                        // as drawn; a body measured at 300 pixels scrolls to y=300.
                        int h1 = bodyView.getMeasuredHeight();
                        scrollView.smoothScrollTo(0, h1);
                    }
                });
            }
            if (anchor2Text != null) {
                TextView anchor2View = view.findViewById(R.id.anchor2);
                anchor2View.setText(anchor2Text);
                anchor2View.setVisibility(View.VISIBLE);
                anchor2View.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The second anchor skips both earlier sections: with a 300 pixel body and
                        // a 500 pixel second section it scrolls to y=800.
                        int h1 = bodyView.getMeasuredHeight();
                        int h2 = secondView.getMeasuredHeight();
                        scrollView.smoothScrollTo(0, h1 + h2);
                    }
                });
            }
            TextView attentionView = view.findViewById(R.id.attention);
            if (attentionText != null) {
                attentionView.setText(Html.fromHtml(attentionText));
                attentionView.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                // Without custom attention text, the packaged attention note resource is shown.
                attentionView.setText(Html.fromHtml(context.getString(R.string.udc_note_attention)));
                attentionView.setMovementMethod(LinkMovementMethod.getInstance());
            }

            // The dialog is created before the button handlers are attached so each handler can
            // capture it for the listener call and dismissal.
            AlertDialog dialog = builder.setView(view).create();
            Button confirmButton = view.findViewById(R.id.btn_confirm);
            if (confirmText != null) {
                confirmButton.setText(confirmText);
            }
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (confirmListener != null) {
                        // The listener gets the button's view ID as its which argument, not one of
                        // the DialogInterface BUTTON constants.
                        confirmListener.onClick(dialog, R.id.btn_confirm);
                    }
                    // These are plain layout buttons, so the dialog does not close on its own;
                    // dismiss runs whether or not a listener is set.
                    dialog.dismiss();
                }
            });
            Button cancelButton = view.findViewById(R.id.btn_cancel);
            if (cancelText != null) {
                cancelButton.setText(cancelText);
            }
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cancelListener != null) {
                        cancelListener.onClick(dialog, R.id.btn_cancel);
                    }
                    dialog.dismiss();
                }
            });
            return dialog;
        }

        /**
         * 显示dialog。
         */
        public AlertDialog show() {
            // Returns the shown dialog so the caller can dismiss it later.
            AlertDialog dlg = create();
            dlg.show();
            return dlg;
        }
    }
}
