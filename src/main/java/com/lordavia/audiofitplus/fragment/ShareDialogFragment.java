/*
 * Shows a dialog grid of share-channel icons and sends the chosen channel to ShareUtils. The two
 * factory methods store the content type (APP or VIDEO) and, for video, the file path in the
 * arguments. onViewCreated reads them, picks the icon set for that type and maps a tapped icon's
 * drawable id back to a ShareChannel. The dialog then closes after each tap.
 */
package com.lordavia.audiofitplus.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.lordavia.audiofitplus.R;
import com.lordavia.common.ShareUtils;
import com.lordavia.core.util.tool.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class ShareDialogFragment extends DialogFragment {
    private GridView gridView;
    private ShareUtils.ContentType shareType;
    private String videoPath;

    /**
     * Has no video path, so videoPath is read back as null.
     */
    public static ShareDialogFragment newAppInstance() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("ARGS_SHARE_TYPE", ShareUtils.ContentType.APP);
        ShareDialogFragment dialog = new ShareDialogFragment();
        dialog.setArguments(bundle);
        return dialog;
    }

    public static ShareDialogFragment newVideoInstance(String videoPath) {
        Bundle bundle = new Bundle();
        bundle.putString("ARGS_SHARE_VIDEO_PATH", videoPath);
        bundle.putSerializable("ARGS_SHARE_TYPE", ShareUtils.ContentType.VIDEO);
        ShareDialogFragment dialog = new ShareDialogFragment();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Read here rather than in onCreate; the view is already inflated by onCreateView.
        shareType = (ShareUtils.ContentType) getArguments().getSerializable("ARGS_SHARE_TYPE");
        videoPath = getArguments().getString("ARGS_SHARE_VIDEO_PATH");
        gridView = view.findViewById(R.id.grid_view);
        ShareAdapter adapter = new ShareAdapter(getActivity());
        // Icon order: Facebook, Google, then YouTube and Instagram for video or Twitter for the
        // app, then Other. A video share shows 5 icons and an app share shows 4.
        List<Integer> list = new ArrayList<>();
        list.add(R.drawable.icon_facebook);
        list.add(R.drawable.icon_google);
        if (shareType == ShareUtils.ContentType.VIDEO) {
            list.add(R.drawable.icon_youtube);
            list.add(R.drawable.icon_instagram);
        } else {
            list.add(R.drawable.icon_twitter);
        }
        list.add(R.drawable.icon_other);
        adapter.addIcons(list);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ShareUtils.ShareChannel channel = null;
                // getItem returns the drawable id as an Integer, so the tapped icon is matched by
                // id. Each id added above has a case, so channel is set for every icon shown.
                switch ((Integer) parent.getAdapter().getItem(position)) {
                    case R.drawable.icon_facebook:
                        channel = ShareUtils.ShareChannel.FACEBOOK;
                        break;
                    case R.drawable.icon_google:
                        channel = ShareUtils.ShareChannel.GOOGLE_PLUS;
                        break;
                    case R.drawable.icon_twitter:
                        channel = ShareUtils.ShareChannel.TWITTER;
                        break;
                    case R.drawable.icon_instagram:
                        channel = ShareUtils.ShareChannel.INSTAGRAM;
                        break;
                    case R.drawable.icon_youtube:
                        channel = ShareUtils.ShareChannel.YOUTUBE;
                        break;
                    case R.drawable.icon_other:
                        channel = ShareUtils.ShareChannel.OTHER;
                        break;
                }
                // The app share uses no path; only the video share passes videoPath.
                if (shareType == ShareUtils.ContentType.APP) {
                    ShareUtils.shareAppContent(getActivity(), channel);
                } else if (shareType == ShareUtils.ContentType.VIDEO) {
                    ShareUtils.shareToPlatform(getActivity(), channel, videoPath);
                }
                // Closes after any tap, whatever the share call did.
                dismiss();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.share_grid, container, false);
    }

    @Override
    public int getTheme() {
        // Supplies the dialog style used when the dialog is created.
        return R.style.ShareAlertDialogStyle;
    }

    /**
     * Backs the grid with a list of drawable ids, drawing each as a fixed-size square ImageView.
     */
    private static final class ShareAdapter extends BaseAdapter {

        private Context context;
        private int iconSize = 0;
        private List<Integer> icons = new ArrayList<>();

        public ShareAdapter(Context context) {
            this.context = context;
            // 50 dp converted to pixels, used as both width and height of each icon cell.
            iconSize = DensityUtils.dpToPx(context, 50f);
        }

        @Override
        public Object getItem(int position) {
            return getIcon(position);
        }

        public void addIcons(List<Integer> list) {
            icons.addAll(list);
        }

        @Override
        public int getCount() {
            return icons.size();
        }

        public Integer getIcon(int position) {
            return icons.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; the click handler looks items up by position through
            // getItem instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new ImageView is sized and set up only when the grid offers no view to reuse; a
            // reused one only gets its image changed.
            if (convertView == null) {
                ImageView iv = new ImageView(context);
                convertView = iv;
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(iconSize, iconSize);
                iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                iv.setLayoutParams(params);
            }

            ((ImageView) convertView).setImageResource(getIcon(position));
            return convertView;
        }
    }
}
