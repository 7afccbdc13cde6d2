package com.cydero.unity;

/**
 * Implemented on the Unity side; receives generic messages for a game object.
 */
public interface IAndroidMessage {
    void AndroidMessage(String gameObject, String method, String message);
}
