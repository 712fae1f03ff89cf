/*
 * Shows AudioItem rows mixed with the rows that AdAdapter supplies. A row whose getItem is
 * non-null gets view type 2 and is bound here; every other row is left to the superclass. In
 * select mode a row tap marks one row and reports it to OnAudioSelectListener. Otherwise a tap
 * plays the file through a single shared MediaPlayer. playingPosition and selectedPosition hold
 * adapter positions, with -1 meaning none, and each change rebinds the affected rows through
 * notifyItemChanged. The more button opens a detail dialog that can delete the file or save it as
 * a ringtone, and afterwards shows a page-switch ad unless MyApp.isNotGoogle() is true.
 */
package com.lordavia.audiofitplus.adapter;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.model.AudioItem;
import com.lordavia.common.MyApp;
import com.lordavia.common.act.BaseActivity;
import com.lordavia.common.adapter.AdAdapter;
import com.lordavia.common.adcontrol.NativeAdProvider;
import com.lordavia.common.adcontrol.PageSwitchAdController;
import com.lordavia.common.widget.AudioDetailDialog;
import com.lordavia.common.widget.TitledDialog;
import com.lordavia.core.ads.util.TimeFormat;
import com.lordavia.core.utils.LogUtils;

import java.io.File;
import java.io.IOException;

public class AudioListAdapter extends AdAdapter<AudioItem> {
    private Activity activity;
    private MediaPlayer mediaPlayer;
    /**
     * -1 means no row is playing and no row is selected.
     */
    private int playingPosition = -1, selectedPosition = -1;
    private AudioListAdapter.OnAudioSelectListener listener;
    private boolean selectMode = false;
    /**
     * A path preselected by the caller that marks its matching row as checked; it is dropped after
     * the first selection of a different row.
     */
    private String selectedPath;

    public interface OnAudioSelectListener {
        void onAudioSelected(AudioItem audioItem);
    }

    public AudioListAdapter(Activity activity, boolean selectMode, AudioListAdapter.OnAudioSelectListener l, String selectedPath) {
        super(activity);
        batchSize = 8;
        this.activity = activity;

        adSlot = NativeAdProvider.smallListAd;
        this.selectMode = selectMode;
        this.listener = l;
        this.selectedPath = selectedPath;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // 2 is the type that getItemViewType gives rows backed by an AudioItem.
        if (viewType == 2) {
            return new AudioViewHolder(inflater.inflate(R.layout.audio_item, viewGroup, false));
        } else {
            return super.onCreateViewHolder(viewGroup, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder v, int position) {
        if (v.getItemViewType() == 2) {
            final AudioViewHolder holder = (AudioViewHolder) v;

            AudioItem audioItem = getItem(position);
            holder.titleView.setText(audioItem.getTitle());
            holder.durationView.setText(TimeFormat.formatDuration(audioItem.getDuration(), getContext().getString(R.string.unit_s)));
            holder.albumView.setText(audioItem.getAlbum());
            // Select mode hides the more button and keeps the play button for previewing, while
            // normal mode hides the play button because a row tap already plays.
            if (selectMode) {
                holder.moreButton.setVisibility(View.GONE);
            } else {
                holder.playButton.setVisibility(View.GONE);
            }
            // Because playingPosition is compared on every bind, a recycled holder loses the
            // animated icon once it is bound to a different row.
            if (playingPosition == position) {
                showPlayingIcon(holder.iconView, true);
                holder.playButton.setImageResource(android.R.drawable.ic_media_pause);
            } else {
                holder.iconView.setImageResource(R.drawable.type_music);
                holder.playButton.setImageResource(android.R.drawable.ic_media_play);
            }

            // A row counts as checked when its position was tapped or its path equals the
            // preselected path; for example, selectedPath "a.mp3" checks the row whose item has
            // that path before any tap.
            if (selectedPosition == position || (selectedPath != null && audioItem.getPath().equals(selectedPath))) {
                holder.checkBox.setChecked(true);
                holder.itemView.setSelected(true);
            } else {
                holder.checkBox.setChecked(false);
                holder.itemView.setSelected(false);
            }
            holder.playButton.setSelected(false);

            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The detail dialog opens only when a selection listener was supplied, even
                    // though the dialog itself does not use the listener.
                    if (listener != null) {
                        showDetailDialog(holder);
                    }
                }
            });

            holder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click reads the holder's current adapter position rather than the bound
                    // position, because rows shift after removeItem.
                    playItem(holder.getAdapterPosition());
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectMode) {
                        selectItem(holder.getAdapterPosition());
                    } else {
                        playItem(holder.getAdapterPosition());
                    }
                }
            });
        }
        // The superclass bind runs for every row type, after the audio fields are set.
        super.onBindViewHolder(v, position);
    }

    private void showDetailDialog(final AudioViewHolder holder) {
        AudioItem item = getItem(holder.getAdapterPosition());
        // The constructor accepts any Activity, but this cast requires a BaseActivity and throws
        // ClassCastException for anything else.
        new AudioDetailDialog((BaseActivity)activity, 2, item.getPath(), new AudioDetailDialog.RingtoneCallback() {
            @Override
            public void onRingtoneDeleted(final String path) {
                TitledDialog dialog = new TitledDialog(getContext());
                dialog.setTitle(R.string.delete_sure);
                dialog.setNegativeButton(R.string.cancel, null);
                dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        File f = new File(path);
                        // The row is removed only when the file was actually deleted, while the
                        // page-switch ad below is shown either way.
                        if (f.delete()) {
                            Toast.makeText(getContext(), getContext().getResources().getString(R.string.delete_succeed, f.getName()), Toast.LENGTH_SHORT).show();
                            removeItem(holder.getAdapterPosition());
                        }
                        if(!MyApp.isNotGoogle()) {
                            PageSwitchAdController.getInstance().showAd(activity);
                        }
                    }
                });
                dialog.show();
            }

            @Override
            public void onRingtoneSaved() {
                if(!MyApp.isNotGoogle()) {
                    PageSwitchAdController.getInstance().showAd(activity);
                }
            }
        }).show();
    }

    @Override
    public int getItemViewType(int position) {
        // Rows for which getItem returns null keep the superclass view type.
        if (getItem(position) != null) {
            return 2;
        } else {
            return super.getItemViewType(position);
        }
    }

    private static class AudioViewHolder extends RecyclerView.ViewHolder {
        TextView titleView, albumView, durationView;
        ImageView iconView;
        RadioButton checkBox;
        ImageButton playButton;
        ImageButton moreButton;
        View itemView;

        AudioViewHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.fileName);
            this.albumView = itemView.findViewById(R.id.artist);
            this.durationView = itemView.findViewById(R.id.album);
            this.iconView = itemView.findViewById(R.id.icon);
            this.checkBox = itemView.findViewById(R.id.rbSelect);
            this.playButton = itemView.findViewById(R.id.playOrPause);
            this.moreButton = itemView.findViewById(R.id.more);
            this.itemView = itemView;
        }
    }

    public void stopPlayback() {
        // Nothing happens unless a player exists and a row is marked as playing.
        if (mediaPlayer != null && playingPosition != -1) {
            releasePlayer(playingPosition);
        }
    }

    private void showPlayingIcon(ImageView imageView, boolean show) {
        if (show) {
            imageView.setImageResource(R.drawable.music_bar);
            // The cast requires the music_bar drawable to be an AnimationDrawable.
            AnimationDrawable anim = (AnimationDrawable) imageView.getDrawable();
            anim.start();
        }
    }

    private void releasePlayer(int position) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            playingPosition = -1;
            // The released row is rebound so that it switches back to the music icon and the play
            // symbol.
            notifyItemChanged(position);
        }
    }

    private void selectItem(int position) {
        // Tapping the selected row, or the row matching selectedPath, does nothing and does not
        // notify the listener. Another row's tap replaces the preselected path.
        if (selectedPosition == position || (selectedPath != null && getItem(position).getPath().equals(selectedPath))) return;
        int lastSelectedPosition = selectedPosition;
        selectedPosition = position;
        // The row that matched the path is not known by position, so a full refresh is needed to
        // uncheck it.
        if (selectedPath != null) {
            selectedPath = null;
            notifyDataSetChanged();
        }
        notifyItemChanged(lastSelectedPosition);
        notifyItemChanged(selectedPosition);
        if (listener != null) {
            listener.onAudioSelected(getItem(selectedPosition));
        }
    }

    private void playItem(int position) {
        // Tapping the playing row again stops playback instead of restarting it.
        if(playingPosition == position){
            releasePlayer(playingPosition);
            return;
        }

        // Stops any other row first, so at most one file plays. For example, a tap on row 3 while
        // row 5 plays releases the player, sets -1, rebinds row 5, then starts row 3.
        releasePlayer(playingPosition);

        mediaPlayer = new MediaPlayer();
        AudioItem item = getItem(position);
        // A position with no AudioItem plays nothing.
        if (item == null) return;
        playingPosition = position;

        try {
            mediaPlayer.setDataSource(item.getPath());
            // prepare() is synchronous, so start() can follow directly once it returns.
            mediaPlayer.prepare();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    notifyItemChanged(playingPosition);
                }
            });
            mediaPlayer.start();

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // The position is copied before being reset so that the finished row can still
                    // be rebound to its idle icon.
                    int pos = playingPosition;
                    playingPosition = -1;
                    notifyItemChanged(pos);
                }
            });

        } catch (IOException e) {
            // The failed player is released and the row no longer shows as playing, so the next
            // tap tries again.
            LogUtils.warn("mediaPlayer prepare() error", e);
            releasePlayer(position);
            Toast.makeText(activity, R.string.play_error, Toast.LENGTH_SHORT).show();
        }
    }

}
