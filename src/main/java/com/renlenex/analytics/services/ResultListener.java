/*
 * Callback reporting only whether an operation succeeded, with no result data.
 */
package com.renlenex.analytics.services;

public interface ResultListener {
    public void onResult(boolean isSuccessful);
}
