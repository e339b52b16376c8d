package com.quadarix.core;

import com.quadarix.core.errors.MIError;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Asks the backend whether it knows a solution key. Needs {@link MPDataSetCacheManager#initialize} first, for the
 * app's context.
 */
public final class MPApiKeyValidator {
    private MPApiKeyValidator() {
    }

    /**
     * Answers on the main thread: null for a known key, an MIError with the backend's HTTP status for a refused key,
     * or {@link MIError#NETWORK_ERROR} when the backend cannot be reached.
     */
    public static void checkAPIKeyValidity(String key, OnQuadaRixReadyListener listener) {
        String url = UrlBuilder.filesUrl(UrlBuilder.backendUrl(MPDataSetCacheManager.getInstance().context), key);
        LoaderTask.EXECUTOR.execute(() -> {
            MIError error;
            try {
                int status = LoaderTask.open(url).getResponseCode();
                error = status == HttpURLConnection.HTTP_OK ? null : new MIError(status, "Unknown solution key " + key);
            } catch (IOException e) {
                error = new MIError(MIError.NETWORK_ERROR, e.toString());
            }
            MIError answer = error;
            LoaderTask.onMain(() -> listener.onQuadaRixReady(answer));
        });
    }
}
