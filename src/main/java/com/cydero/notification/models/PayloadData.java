/*
 * Gson-mapped push payload: title, body, channel, deep link, big picture and large icon settings,
 * plus two nested sections, LiveUpdate and RichPush. Each nested section appears twice: as the raw
 * string from its JSON key, and as a parsed object field (liveUpdateData, richPushData) with no
 * @SerializedName. The setters keep the string and the object independent of each other. The live
 * update service reads only the parsed liveUpdateData.
 */
package com.cydero.notification.models;

import com.google.gson.annotations.SerializedName;

public class PayloadData {

    @SerializedName("body")
    private String body;

    @SerializedName("channelId")
    private String channelId;

    @SerializedName("title")
    private String title;

    @SerializedName("uriDeepLink")
    private String uriDeepLink;

    /**
     * Same key the messaging proxy checks for a non-empty value when it routes a push to the Live
     * Update path.
     */
    @SerializedName("LiveUpdate")
    private String liveUpdate;
    /**
     * Without an annotation, Gson matches this field by its own name. When it stays null, the live
     * update service stops with a missing LiveUpdateData log.
     */
    private LiveUpdateData liveUpdateData;

    /**
     * Primitive, so a missing key reads as false; Gson's boolean adapter also accepts the string
     * "true".
     */
    @SerializedName("BigPicture")
    private boolean showBigPicture;

    @SerializedName("BigPictureUrl")
    private String bigPictureUrl;

    @SerializedName("LargeIconUrl")
    private String largeIconUrl;

    @SerializedName("RichPush")
    private String richPush;
    private RichPushData richPushData;

    public String getBigPictureUrl() {
        return bigPictureUrl;
    }

    public String getBody() {
        return body;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getLargeIconUrl() {
        return largeIconUrl;
    }

    public String getLiveUpdate() {
        return liveUpdate;
    }

    public LiveUpdateData getLiveUpdateData() {
        return liveUpdateData;
    }

    public String getRichPush() {
        return richPush;
    }

    public RichPushData getRichPushData() {
        return richPushData;
    }

    public String getTitle() {
        return title;
    }

    public String getUriDeepLink() {
        return uriDeepLink;
    }

    public boolean isShowBigPicture() {
        return showBigPicture;
    }

    public void setBigPictureUrl(String bigPictureUrl) {
        this.bigPictureUrl = bigPictureUrl;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setLargeIconUrl(String largeIconUrl) {
        this.largeIconUrl = largeIconUrl;
    }

    public void setLiveUpdate(String liveUpdate) {
        this.liveUpdate = liveUpdate;
    }

    public void setLiveUpdateData(LiveUpdateData liveUpdateData) {
        this.liveUpdateData = liveUpdateData;
    }

    public void setRichPush(String richPush) {
        this.richPush = richPush;
    }

    public void setRichPushData(RichPushData richPushData) {
        this.richPushData = richPushData;
    }

    public void setShowBigPicture(boolean showBigPicture) {
        this.showBigPicture = showBigPicture;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUriDeepLink(String uriDeepLink) {
        this.uriDeepLink = uriDeepLink;
    }
}
