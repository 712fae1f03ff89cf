/*
 * Holds the metadata of one media file and can be passed between components as a Parcelable.
 * Identity is the file path alone: equals and hashCode compare nothing else, which is how lists of
 * items drop duplicates. The Parcel constructor and writeToParcel must handle the fields in the
 * same order, with each boolean sent as an int of 1 or 0.
 */
package com.lordavia.audiofitplus.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class AudioItem implements Parcelable {

  	//媒体ID
  	private long id;
  	//媒体的文件大小
  	private long size;
  	//媒体的时长
  	private long duration;
  	//媒体文件路径
  	private String path;
  	//媒体的添加时间
  	private long dateAdded;
  	//媒体uri
  	private Uri uri;
  	//媒体的标题
  	private String title;
  	//专辑名称
  	private String album;
  	//艺术家
  	private String artist;
  	//是否铃声
    private boolean ringtone;
  	//是否闹钟
    private boolean alarm;
  	//是否短信提示
    private boolean notification;
  	//是否音乐
    private boolean music;
  	//是否隐藏起来
    private boolean hidden;
    //标签
    private String tag;

    public AudioItem() {
        super();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field means
     * changing both in step.
     */
    private AudioItem(Parcel source) {
        id = source.readLong();
        size = source.readLong();
        duration = source.readLong();
        path = source.readString();
        dateAdded = source.readLong();
        // The Uri travels as its string form and is parsed back here.
        uri = Uri.parse(source.readString());
        title = source.readString();
        album = source.readString();
        artist = source.readString();
        // Each flag is true only when the written int is 1.
        ringtone = source.readInt() == 1;
        alarm = source.readInt() == 1;
        notification = source.readInt() == 1;
        music = source.readInt() == 1;
	    hidden = source.readInt() == 1;
	    tag = source.readString();
    }

	public void setId(long id) {
		this.id = id;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getDuration() {
		return duration;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getDateAdded() {
		return dateAdded;
	}

	public void setDateAdded(long dateAdded) {
		this.dateAdded = dateAdded;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public void setRingtone(boolean ringtone) {
		this.ringtone = ringtone;
	}

	public void setAlarm(boolean alarm) {
		this.alarm = alarm;
	}

	public void setNotification(boolean notification) {
		this.notification = notification;
	}

	public void setMusic(boolean music) {
		this.music = music;
	}

	@Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(size);
        dest.writeLong(duration);
        dest.writeString(path);
        dest.writeLong(dateAdded);
        // uri is written through toString(), so it must be set before the item is parceled.
        dest.writeString(uri.toString());
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeInt(ringtone ? 1 : 0);
        dest.writeInt(alarm ? 1 : 0);
        dest.writeInt(notification ? 1 : 0);
        dest.writeInt(music ? 1 : 0);
	    dest.writeInt(hidden ? 1 : 0);
	    dest.writeString(tag);
    }

    /**
     * Used by Android to rebuild items and arrays from a Parcel.
     */
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            return new AudioItem(source);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

	@Override
	public boolean equals(Object o) {
		// Two items with the same path are equal whatever their other fields hold; the path of the
		// item compared from must be non-null.
		if (o instanceof AudioItem) {
			return path.equals(((AudioItem) o).path);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Path-only, like equals, so equal items land in the same hash bucket.
		return path.hashCode();
	}
}
