/*
 * Receives permission results, and contact-loading results with contacts delivered as a JSON
 * string.
 */
package com.cydero.solrolor.contacts;

public interface Callbacks
{
    void OnPermissionResult(int permissionState);

    void OnContactsLoaded(String contactData);

    void OnContactsLoadFailed(String errorMessage);
}
