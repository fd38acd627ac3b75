/*
 * Runnable base holding the ApiResponse for its subclass to read, with a helper that pulls the
 * server's message out of it.
 */
package ru.telrenor.exhibition.event.service;

public abstract class ApiResponseRunnable implements Runnable {
    public ApiHttpClient.ApiResponse response = null;

    /**
     * Looks first for "message" inside a nested "data" object, then at the top level; returns null
     * when the response, its data or both fields are absent.
     */
    public String getApiMessage() {
        String res = null;
        //noinspection ConstantConditions
        if (response != null && response.data != null && response.data.optJSONObject("data") != null && response.data.optJSONObject("data").optString("message", null) != null) {
            res = response.data.optJSONObject("data").optString("message", null);
        } else //noinspection ConstantConditions
            if (response != null && response.data != null && response.data.optString("message", null) != null) {
            res = response.data.optString("message", null);
        }
        return res;
    }
}
