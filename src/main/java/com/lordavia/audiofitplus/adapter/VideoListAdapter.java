/*
 * Shows recorded video files as rows mixed with the rows that AdAdapter supplies. Each VideoItem
 * row, view type 2, shows a thumbnail from VideoIconCache, the item's date as a local date-time
 * and its formatted size. A row tap opens VideoDetailActivity with the file path, the share button
 * opens ShareDialogFragment for that path, and the delete button asks for confirmation, then
 * deletes the file and removes its row. The row layout supplied through getLayoutResId depends on
 * MyApp.isNotGoogle().
 */
package com.lordavia.audiofitplus.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.acts.VideoDetailActivity;
import com.lordavia.audiofitplus.acts.VideoListActivity;
import com.lordavia.audiofitplus.fragment.ShareDialogFragment;
import com.lordavia.audiofitplus.media.VideoIconCache;
import com.lordavia.common.MyApp;
import com.lordavia.common.adapter.AdAdapter;
import com.lordavia.common.adcontrol.NativeAdProvider;
import com.lordavia.common.widget.TitledDialog;
import com.lordavia.core.ads.util.TimeFormat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VideoListAdapter extends AdAdapter<VideoListAdapter.VideoItem> {

    private VideoListActivity activity;
    private List videos = new ArrayList();

    public VideoListAdapter(VideoListActivity context) {
        super(context);
        batchSize = 4;
        adSlot = NativeAdProvider.bigListAd;
        activity = context;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder v, int position) {
        // Only rows of type 2, those backed by a VideoItem, are bound here; the superclass bind at
        // the end runs for every row.
        if (v.getItemViewType() == 2) {
            final VideoViewHolder holder = (VideoViewHolder) v;

            VideoItem entity = getItem(position);
            // The date is read as milliseconds since the epoch and printed in the device's default
            // locale; for example, 0 prints as 1970-01-01 in UTC time zones.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            VideoIconCache.getInstance().getCache().loadIcon(entity.getPath(), holder.iconView);
            holder.nameView.setText(sdf.format(new Date(entity.getDate())));
            holder.sizeView.setText(TimeFormat.formatSize(entity.getSize()));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is looked up again at click time through the holder's current
                    // position, because deletions shift the rows.
                    VideoItem entity = getItem(holder.getAdapterPosition());
                    Intent intent = new Intent(activity, VideoDetailActivity.class);
                    // The path is passed to VideoDetailActivity under the key EXTRA_VIDEO_PATH.
                    intent.putExtra("EXTRA_VIDEO_PATH", entity.getPath());
                    activity.startActivity(intent);
                }
            });

            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShareDialogFragment.newVideoInstance(getItem(holder.getAdapterPosition()).getPath())
                            .show(activity.getSupportFragmentManager(), "ShareDialogFragment");
                }
            });

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TitledDialog dialog = new TitledDialog(activity);
                    dialog.setTitle(R.string.delete_sure);
                    dialog.setNegativeButton(R.string.cancel, null);
                    dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The position is read when the dialog is confirmed rather than when
                            // it opened, so the current item at that row is the one deleted.
                            VideoItem entity = getItem(holder.getAdapterPosition());
                            // The row is removed only when File.delete returns true; when it
                            // returns false, no toast is shown and the list is left as it is.
                            if (new File(entity.getPath()).delete()) {
                                Toast.makeText(activity, activity.getString(R.string.delete_succeed, entity.getPath()), Toast.LENGTH_SHORT).show();
                                removeItem(holder.getAdapterPosition());
                            }
                        }
                    });
                    dialog.show();
                }
            });
        }
        super.onBindViewHolder(v, position);
    }

    @Override
    protected int getLayoutResId() {
        // Overrides the AdAdapter layout id, choosing between two layouts according to
        // MyApp.isNotGoogle().
        if(MyApp.isNotGoogle()) {
            return R.layout.express_xiaomi_ad_video_view_item;
        }else{
            return R.layout.express_ad_video_view_item;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == 2) {
            return new VideoViewHolder(inflater.inflate(R.layout.video_item, viewGroup, false));
        } else {
            return super.onCreateViewHolder(viewGroup, viewType);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Rows backed by a VideoItem report type 2, which onCreateViewHolder and onBindViewHolder
        // check; any other row keeps the superclass type.
        if (getItem(position) != null) {
            return 2;
        } else {
            return super.getItemViewType(position);
        }
    }

    private static class VideoViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView iconView;
        ImageView shareButton, deleteButton;
        TextView sizeView;
        View itemView;

        VideoViewHolder(View itemView) {
            super(itemView);
            this.nameView = itemView.findViewById(R.id.fileName);
            this.iconView = itemView.findViewById(R.id.icon);
            this.shareButton = itemView.findViewById(R.id.ivShare);
            this.deleteButton = itemView.findViewById(R.id.ivDelete);
            this.sizeView = itemView.findViewById(R.id.tvFileSize);
            this.itemView = itemView;
        }
    }

    /**
     * A plain holder of path, date and size, all set once in the constructor and only read
     * afterwards.
     */
    public static class VideoItem {
        private String path;
        private long date;
        private long size;

        public VideoItem(String path, long date, long size) {
            this.path = path;
            this.date = date;
            this.size = size;
        }

        public String getPath() {
            return path;
        }

        public long getDate() {
            return date;
        }

        public long getSize() {
            return size;
        }
    }
}
