/*
 * Gson-mapped style settings for a rich push: background colour or image URL, text colour, a title
 * image URL, and whether that image sits at the bottom. Colours are kept as strings and are not
 * checked or parsed here. The JSON keys are capitalised, unlike the field names.
 */
package com.cydero.notification.models;

import com.google.gson.annotations.SerializedName;

public class RichPushData {

    @SerializedName("BackgroundColor")
    private String backgroundColor;

    @SerializedName("BackgroundUrl")
    private String backgroundUrl;

    @SerializedName("TextColor")
    private String textColor;

    /**
     * Primitive boolean, so a missing key leaves the title image flag false.
     */
    @SerializedName("TitleImageBottom")
    private boolean titleImageBottom;

    @SerializedName("TitleUrl")
    private String titleUrl;

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getBackgroundUrl() {
        return backgroundUrl;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getTitleUrl() {
        return titleUrl;
    }

    public boolean isTitleImageBottom() {
        return titleImageBottom;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setBackgroundUrl(String backgroundUrl) {
        this.backgroundUrl = backgroundUrl;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public void setTitleImageBottom(boolean titleImageBottom) {
        this.titleImageBottom = titleImageBottom;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }
}
