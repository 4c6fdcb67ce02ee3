/*
 * Plain holder for one offer card: an int image, a title and a text, set once in the constructor
 * and only read back through getters.
 */
package com.melvalia.voice.adapter;

/**
 * One offer card: background image, title and text.
 */
public class SliderModel {

    private int image;
    private String title;
    private String data;

    public SliderModel(int image, String title, String data) {
        this.image = image;
        this.title = title;
        this.data = data;
    }

    public int getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getData() {
        return data;
    }
}
