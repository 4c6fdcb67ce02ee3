/*
 * A plain holder for one voice effect. The constructor fixes the name, id, pitch, rate and four
 * int values of the effect's images, and these never change afterwards. Reverb, equalizer,
 * flanger, echo and reverse are added later through setters, so a new object starts with no extra
 * effects: both arrays are null and every flag is false. The playing and downloaded flags are
 * mutable state of the effect's grid cell, also false until set.
 */
package com.melvalia.voice.object;

/**
 * One voice effect of effects.dat: its sound settings, its images and its state in the grid.
 */
public class EffectObject {

    private String id;
    private String name;
    /** Pitch change in semitones. */
    private int pitch;
    /** Tempo change in percent. */
    private int rate;
    private int image;
    private int download;
    private int complete;
    private int background;
    /** Three reverb values, or null for none. */
    private float[] reverb;
    /** Three equalizer values, or null for none. */
    private float[] eq;
    private boolean flanger;
    private boolean echo;
    private boolean reverse;
    private boolean playing;
    private boolean downloaded;

    public EffectObject(String id, String name, int pitch, int rate, int image, int download, int complete, int background) {
        this.id = id;
        this.name = name;
        this.pitch = pitch;
        this.rate = rate;
        this.image = image;
        this.download = download;
        this.complete = complete;
        this.background = background;
    }

    public String getName() {
        return name;
    }

    public int getImage() {
        return image;
    }

    public int getDownload() {
        return download;
    }

    public int getComplete() {
        return complete;
    }

    public int getBackground() {
        return background;
    }

    public int getPitch() {
        return pitch;
    }

    public int getRate() {
        return rate;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller that writes into it changes this
     * effect's reverb.
     */
    public float[] getReverb() {
        return reverb;
    }

    /**
     * Keeps the caller's array as given, so later writes to that array show up here too; passing
     * null removes the reverb.
     */
    public void setReverb(float[] reverb) {
        this.reverb = reverb;
    }

    public float[] getEq() {
        return eq;
    }

    public void setEq(float[] eq) {
        this.eq = eq;
    }

    public boolean isFlanger() {
        return flanger;
    }

    public void setFlanger(boolean flanger) {
        this.flanger = flanger;
    }

    public boolean isEcho() {
        return echo;
    }

    public void setEcho(boolean echo) {
        this.echo = echo;
    }

    public boolean isReverse() {
        return reverse;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Only this setter changes playing, so a freshly built effect always reports false.
     */
    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }
}
