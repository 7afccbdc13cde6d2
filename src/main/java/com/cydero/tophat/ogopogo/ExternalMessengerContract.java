/*
 * Holds the protocol version, message codes and Bundle key names for a Messenger-style call
 * protocol; no logic lives here.
 */
package com.cydero.tophat.ogopogo;

class ExternalMessengerContract {
    public static final int PROTOCOL_VERSION = 1;

    public static final String KEY_PROTOCOL_VERSION = "protocolVersion";
    public static final String KEY_METHOD = "method";
    public static final String KEY_REQUEST_ID = "requestId";
    public static final String KEY_EXTRAS = "extras";
    public static final int MSG_CALL = 1;
    public static final int MSG_CALL_RESULT = 2;
    public static final String KEY_RESPONSE = "response";

    public ExternalMessengerContract() {}
}
