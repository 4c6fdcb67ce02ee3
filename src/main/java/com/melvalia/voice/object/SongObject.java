/*
 * Holds one saved voice: name, date, path and duration are fixed at construction, and playing,
 * which starts false, is the only field that can change.
 */
package com.melvalia.voice.object;

import java.util.Date;

/**
 * A saved voice of My Audio.
 */
public class SongObject {

    private String name;
    private Date date;
    private String path;
    /** Duration in milliseconds. */
    private long duration;
    private boolean playing;

    public SongObject(String name, Date date, String path, long duration) {
        this.name = name;
        this.date = date;
        this.path = path;
        this.duration = duration;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the same mutable Date instance that was passed in.
     */
    public Date getDate() {
        return date;
    }

    public String getPath() {
        return path;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
