/*
 * Gson-mapped Live Update part of a push: ids, template id, title and body, icon names, deeplink,
 * two Long dates, and solrolorMetadata, a JSON document carried as a string. Callers read single
 * top-level metadata entries through getSolrolorMetadataValue, using the key strings of
 * SolrolorMetadataKeys. The first lookup parses the string into solrolorMetadataRoot, and later
 * lookups reuse that tree. setSolrolorMetadata drops the tree, so new metadata is seen on the next
 * lookup.
 */
package com.cydero.notification.models;

import com.google.gson.JsonParser;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import com.google.gson.annotations.SerializedName;

public class LiveUpdateData {

    /**
     * One Gson instance shared by every object, used only to convert a single metadata entry to
     * the requested class.
     */
    private static final Gson GSON = new Gson();

    /**
     * Boxed Long so an absent JSON key stays null instead of 0.
     */
    @SerializedName("autoDismissalDate")
    private Long autoDismissalDate;

    @SerializedName("body")
    private String body;

    @SerializedName("broadcastId")
    private String broadcastId;

    /**
     * Epoch milliseconds: the live update service subtracts System.currentTimeMillis() from it and
     * refuses to start when the result is zero or less.
     */
    @SerializedName("countdownEndDate")
    private Long countdownEndDate;

    @SerializedName("deeplink")
    private String deeplink;

    @SerializedName("largeIconName")
    private String largeIconName;

    @SerializedName("largeIconRemoteName")
    private String largeIconRemoteName;

    @SerializedName("liveNotificationId")
    private String liveNotificationId;

    /**
     * The JSON key notificationType fills the template id, so the key and the accessor names
     * differ.
     */
    @SerializedName("notificationType")
    private String liveNotificationTemplateId;

    /**
     * Nested JSON kept as text rather than as an object, and parsed only on demand in
     * getSolrolorMetadataValue.
     */
    @SerializedName("solrolorMetadata")
    private String solrolorMetadata;
    /**
     * Parsed form of solrolorMetadata, filled on the first lookup and then reused until the
     * metadata is set again. A failed parse leaves it null, so the next lookup parses again.
     */
    private JsonElement solrolorMetadataRoot;

    @SerializedName("title")
    private String title;

    public Long getAutoDismissalDate() {
        return autoDismissalDate;
    }

    public String getBody() {
        return body;
    }

    public String getBroadcastId() {
        return broadcastId;
    }

    public Long getCountdownEndDate() {
        return countdownEndDate;
    }

    public String getDeeplink() {
        return deeplink;
    }

    public String getLargeIconName() {
        return largeIconName;
    }

    public String getLargeIconRemoteName() {
        return largeIconRemoteName;
    }

    public String getLiveNotificationId() {
        return liveNotificationId;
    }

    public String getLiveNotificationTemplateId() {
        return liveNotificationTemplateId;
    }

    public String getSolrolorMetadata() {
        return solrolorMetadata;
    }

    /**
     * Reads one top-level entry of solrolorMetadata as classOfT. For metadata {"timestamp":42},
     * ("timestamp", Long.class) gives 42. It returns null for empty metadata or key, a root that
     * is not an object, a missing or JSON-null entry, and a parse or conversion error.
     */
    public <T> T getSolrolorMetadataValue(String key, Class<T> classOfT) {
        // Checked before the cache so an empty string is never handed to the parser.
        if (TextUtils.isEmpty(solrolorMetadata) || TextUtils.isEmpty(key)) {
            return null;
        }

        try {
            if (solrolorMetadataRoot == null) {
                // Runs once per metadata value while parsing succeeds. A root that parses to an
                // array or primitive is cached too, and then fails the object check on every
                // lookup.
                solrolorMetadataRoot = JsonParser.parseString(solrolorMetadata);
            }

            if (!(solrolorMetadataRoot instanceof JsonObject)) {
                Log.w("[NOTIFICATION-SDK]", "Live Update SolrolorMetadata is not a json. Contact Solrolor support to take a look into it.");
                return null;
            }

            // Only the top level is searched, so a key nested inside another object is not found.
            JsonElement jsonElement = solrolorMetadataRoot.getAsJsonObject().get(key);
            if (jsonElement == null || jsonElement instanceof JsonNull) {
                return null;
            }

            // A type mismatch, such as "abc" read as Long.class, surfaces as a JsonParseException
            // subclass and is caught below, giving null.
            return GSON.fromJson(jsonElement, classOfT);

        } catch (JsonParseException | IllegalStateException e) {
            Log.e("[NOTIFICATION-SDK]", String.format("Error while parsing solrolorMetadata." +
                    "Error: %s", e));
        }

        return null;
    }

    public String getTitle() {
        return title;
    }

    public void setAutoDismissalDate(Long autoDismissalDate) {
        this.autoDismissalDate = autoDismissalDate;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setBroadcastId(String broadcastId) {
        this.broadcastId = broadcastId;
    }

    public void setCountdownEndDate(Long countdownEndDate) {
        this.countdownEndDate = countdownEndDate;
    }

    public void setDeeplink(String deeplink) {
        this.deeplink = deeplink;
    }

    public void setLargeIconName(String largeIconName) {
        this.largeIconName = largeIconName;
    }

    public void setLargeIconRemoteName(String largeIconRemoteName) {
        this.largeIconRemoteName = largeIconRemoteName;
    }

    public void setLiveNotificationId(String liveNotificationId) {
        this.liveNotificationId = liveNotificationId;
    }

    public void setLiveNotificationTemplateId(String liveNotificationTemplateId) {
        this.liveNotificationTemplateId = liveNotificationTemplateId;
    }

    public void setSolrolorMetadata(String solrolorMetadata) {
        this.solrolorMetadata = solrolorMetadata;
        // Clearing the cached tree makes the next lookup parse the new text; without it, lookups
        // would keep reading the old metadata.
        this.solrolorMetadataRoot = null;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Known keys inside solrolorMetadata. The key strings are what the payload holds and can
     * differ from the constant name, as with LOCAL_ACTION_TYPE.
     */
    public enum SolrolorMetadataKeys {

        ACTION_TYPE("actionType"),
        TIMESTAMP("timestamp"),
        EXECUTION_ID("executionId"),
        CAMPAIGN_ID("campaignId"),
        LOCAL_ACTION_TYPE("isLocalActionType");

        /**
         * The payload key string that getSolrolorMetadataValue looks up; the constant name itself
         * is never used as a key.
         */
        private final String key;

        SolrolorMetadataKeys(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
