/*
 * Exit dialog anchored to the bottom of the screen that either asks for a rating or shows a native
 * ad above a single exit button. Users who have not rated, and for whom MyApp.isNotGoogle() is
 * false, get rate and exit buttons with no ad. Everyone else gets only the exit button, with the
 * rating prompt hidden and listAd loaded into the container.
 */
package com.lordavia.common.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lordavia.audiofitplus.R;
import com.lordavia.common.MyApp;
import com.lordavia.common.adcontrol.NativeAdProvider;
import com.lordavia.common.utils.MarketUtils;
import com.lordavia.core.ads.AdEvents;

public class ExitDialog extends DialogFragment {
    LinearLayout adContainer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_bottom_exit, container, false);
        Button btnSure = view.findViewById(R.id.btn_sure);
        Button btnCancel = view.findViewById(R.id.btn_cancel);
        adContainer = view.findViewById(R.id.lvAds);
        // Both conditions must hold for the rating layout, and a missing KEY_IS_COMMENTED flag
        // counts as not yet rated.
        if (!getActivity().getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE).getBoolean("KEY_IS_COMMENTED", false)&& !MyApp.isNotGoogle()) {
            btnSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MarketUtils.rateApp(getActivity());
                    dismiss();
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel here means exit: the dialog closes and the host activity finishes.
                    dismiss();
                    getActivity().finish();
                }
            });
            adContainer.setVisibility(View.GONE); // 如果不能显示广告，则呈现全是按钮状态
        } else {
            btnSure.setVisibility(View.GONE);
            btnCancel.setText(R.string.sure_exit_app);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    getActivity().finish();
                }
            });
            view.findViewById(R.id.rate_prompt_layout).setVisibility(View.GONE);
            // loadView returns null when ads are removed, the placement is null or no source
            // exists. A view returned here is added at once, while a view delivered to
            // onLoadAdView is added there instead.
            View adView = NativeAdProvider.getInstance().loadView(NativeAdProvider.listAd, new AdEvents.AdListener2() {
                @Override
                public boolean onLoadAdView(View adView) {
                    // The view is not attached once the fragment is dismissed (removed) or detached.
                    if (!isAdded()) return false;
                    adContainer.addView(adView);
                    adContainer.setVisibility(View.VISIBLE);
                    return true;
                }

                @Override
                public void onAdFailed() {

                }
            });
            if (adView != null) {
                adContainer.setVisibility(View.VISIBLE);
                adContainer.addView(adView);
            }
        }
        return view;
    }


    @Override
    public void onStart() {
        super.onStart();

        // getDialog is null when the fragment is not being shown as a dialog.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            // Pins the dialog to the bottom edge at full width and content height.
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public int getTheme() {
        // DialogFragment applies this theme when it builds its dialog.
        return R.style.ActionSheetDialogStyle;
    }
}
