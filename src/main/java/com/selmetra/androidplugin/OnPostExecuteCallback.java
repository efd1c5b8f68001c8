/*
 * Callback through which InitializeTrueTimeTask signals its end to the two services.
 */
package com.selmetra.androidplugin;

public interface OnPostExecuteCallback {
    void onPostExecute();
}
