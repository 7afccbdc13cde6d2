/*
 * Defines the provider method names, the request and response key names and the schema number that
 * both sides of the provider protocol share. It also derives the authority and content URI from
 * the companion app identifier.
 */
package com.cydero.tophat.ogopogo;

class ExternalContract {
    public static final String METHOD_GET_DATABASE_VERSION = "getDatabaseVersion";
    public static final String METHOD_GET_GROUP_INFO = "getGroupInfo";
    public static final String METHOD_GET_SHARED_INT = "getSharedInt";
    public static final String METHOD_GET_SHARED_STRING = "getSharedString";
    public static final String METHOD_GET_SUM_OF_SESSION_DURATIONS = "getSumOfSessionDurations";
    public static final String METHOD_GET_TOTAL_UNREAD_COUNT = "getTotalUnreadCount";

    public static final String ERROR_REASON_DENIED_SIGNATURE_MISMATCH = "DeniedSignatureMismatch";
    public static final String PARAM_USER_ID = "userId";
    public static final String PARAM_SCHEMA_VERSION = "schemaVersion";
    /**
     * Sent with every request by createBaseBundle under PARAM_SCHEMA_VERSION.
     */
    public static final int SCHEMA_VERSION = 1;
    public static final String PARAM_GROUP_ID = "groupId";
    public static final String PARAM_SHARED_VALUE_ID = "sharedValueId";
    public static final String PARAM_SINCE_TIMESTAMP = "sinceTimestamp";

    /**
     * RESPONSE_SUCCESS is set to true by probeProvider on success; the other response keys name
     * values read from returned Bundles.
     */
    public static final String RESPONSE_SUCCESS = "success";
    public static final String RESPONSE_ERROR = "error";
    public static final String RESPONSE_ERROR_REASON = "errorReason";
    public static final String RESPONSE_VERSION = "version";
    public static final String RESPONSE_MESSAGE_ID = "messageId";
    public static final String RESPONSE_MESSAGE_CREATED_BY = "messageCreatedBy";
    public static final String RESPONSE_MESSAGE_CREATED_AT = "messageCreatedAt";
    public static final String RESPONSE_MESSAGE_TYPE = "messageType";
    public static final String RESPONSE_MESSAGE_TEXT = "messageText";
    public static final String RESPONSE_SHARED_INT = "sharedInt";
    public static final String RESPONSE_SHARED_STRING = "sharedString";
    public static final String RESPONSE_ERROR_MESSAGE = "errorMessage";
    public static final String RESPONSE_SUM_OF_SESSION_DURATIONS = "sumOfSessionDurations";
    public static final String RESPONSE_UNREAD_COUNT = "unreadCount";

    public ExternalContract() {}

    /**
     * No validation is done: any string, even an empty one, just gets ".provider" appended, and a
     * null identifier becomes "null.provider" through string concatenation.
     */
    public static String formatAuthority(String companionAppIdentifier) {
        return companionAppIdentifier + ".provider";
    }

    /**
     * Built on formatAuthority, so the URI and the authority always name the same provider.
     */
    public static String formatContentUri(String companionAppIdentifier) {
        return "content://" + formatAuthority(companionAppIdentifier);
    }
}
