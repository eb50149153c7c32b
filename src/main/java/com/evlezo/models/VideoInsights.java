package com.evlezo.models;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoInsights implements Parcelable {
    /**
     * Identifier of the video these insights belong to
     */
    private String mVideoIdentifier;

    /**
     * isComplete Set 0 for incomplete, 1 for complete
     */
    private int isComplete;
    /**
     * Count for no of times user paused
     */
    private int mPauseCount;
    /**
     * Time(in sec) for user performed seeks( i.e. time -> as- adjusted seeks +ve
     * as- adjusted seeks -ve) kb|| 120 as:20||250 as:-10...... where kb|| Hard
     * Seeks/content replay indicator ( 0 for first time seek ) as: Adjusted
     * seek done during skip stop seek,+ve value for forward seek
     */
    private String mSeeks;
    /**
     * Errors event occurred while video playback events
     */
    private String mError;
    /**
     * Count for no of times user change the volume of media player
     */
    private int mVolumeChangeCount;

    /**
     * Starts with zero counters and empty strings so a new instance parcels without nulls and
     * initializeSeeks sees an empty log.
     */
    public VideoInsights(String videoIdentifier) {
        this.mVideoIdentifier = videoIdentifier;
        this.isComplete = 0;
        this.mPauseCount = 0;
        this.mSeeks = "";
        this.mError = "";
        this.mVolumeChangeCount = 0;

    }

    public String getVideoIdentifier() {
        return mVideoIdentifier;
    }

    public void setVideoIdentifier(String videoIdentifier) {
        this.mVideoIdentifier = videoIdentifier;
    }

    public int getIsComplete() {
        return isComplete;
    }

    /**
     * Takes any int; the field comment gives 0 and 1 as the meaningful values.
     */
    public void setIsComplete(int isComplete) {
        this.isComplete = isComplete;
    }

    public int getPauseCount() {
        return mPauseCount;
    }

    public void setPauseCount(int pauseCount) {
        this.mPauseCount = pauseCount;
    }

    public String getSeeks() {

        return mSeeks;
    }

    /**
     * Only an empty seek log gets the leading "0||as:0" entry, so calling this repeatedly never
     * duplicates it; a null log from setSeeks would throw here.
     */
    public void initializeSeeks() {
        if (mSeeks.isEmpty())
            mSeeks = "0||as:0";
    }

    /**
     * The log is seeded before the first append, so "120||as:20" appended to a fresh object gives
     * "0||as:0120||as:20"; callers supply any separator themselves.
     */
    public void appendSeeks(String seek) {
        initializeSeeks();
        this.mSeeks = mSeeks + seek;
    }

    public void setSeeks(String seeks) {
        this.mSeeks = seeks;
    }

    public String getError() {
        return mError;
    }

    public void setError(String error) {
        this.mError = error;
    }

    public int getVolumeChangeCount() {
        return mVolumeChangeCount;
    }

    public void setVolumeChangeCount(int volumeChangeCount) {
        this.mVolumeChangeCount = volumeChangeCount;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them (identifier, isComplete,
     * pause count, seeks, error, volume count); changing one side without the other corrupts every
     * later field.
     */
    public VideoInsights(Parcel in) {
        mVideoIdentifier = in.readString();
        isComplete = in.readInt();
        mPauseCount = in.readInt();
        mSeeks = in.readString();
        mError = in.readString();
        mVolumeChangeCount = in.readInt();
    }

    public static final Parcelable.Creator<VideoInsights> CREATOR = new Parcelable.Creator<VideoInsights>() {
        public VideoInsights createFromParcel(Parcel in) {
            return new VideoInsights(in);
        }

        public VideoInsights[] newArray(int size) {
            return new VideoInsights[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mVideoIdentifier);
        dest.writeInt(isComplete);
        dest.writeInt(mPauseCount);
        dest.writeString(mSeeks);
        dest.writeString(mError);
        dest.writeInt(mVolumeChangeCount);
    }
}
