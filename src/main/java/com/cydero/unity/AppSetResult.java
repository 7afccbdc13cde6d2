/*
 * Immutable outcome of an app set ID request: either a scope and an ID with a null error, or an
 * error message alone.
 */
package com.cydero.unity;

public class AppSetResult {
    private final String appSetError;
    private final String appSetId;
    private final int appSetScope;

    public AppSetResult(int scope, String appSetId) {
        this.appSetId = appSetId;
        appSetScope = scope;
        appSetError = null;
    }

    public AppSetResult(String error) {
        appSetId = null;
        // A scope of -1 with a null ID marks the error form.
        appSetScope = -1;
        appSetError = error;
    }

    public String getAppSetError() {
        return appSetError;
    }

    public String getAppSetId() {
        return appSetId;
    }

    public int getAppSetScope() {
        return appSetScope;
    }
}
