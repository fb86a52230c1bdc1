/*
 * Sends one JSON POST over an authenticated HTTPS connection and reads the whole reply back as
 * UTF-8 text. The base URL comes from the dpc.endpoint system property when it is set, else from
 * the build's configured endpoint. The request path is that base followed by the settings
 * controller path and the method name. The connection is opened through MultipleProfileUtils for
 * the given account with OAuth. The finally block always disconnects it, whether the call returns
 * a body, returns null or throws.
 */
package com.amazon.dpcclient.utils;

import com.amazon.dpcclient.BuildConfig;
import com.amazon.identity.auth.device.api.AuthenticationType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * Posts the device's settings to the cloud sync service and returns its answer.
 */
public final class SettingsSyncUtils {
    private static final String TAG = LogUtils.getTag(SettingsSyncUtils.class);
    /**
     * System property that points the app at another sync service than BuildConfig.DPC_ENDPOINT.
     */
    public static final String ENDPOINT_PROPERTY = "dpc.endpoint";

    private SettingsSyncUtils() {
    }

    /**
     * Posts the JSON payload to the service's method as the given account. This does network I/O,
     * so it must be called off the main thread.
     * @return the answer's body, or null when the service answers other than 200
     * @throws IOException when the service cannot be reached or the exchange fails
     */
    public static String syncSettingsForUser(final String directedId, final String method,
                                             final String payload) throws IOException {
        // The property is read on every call, so a test can repoint the app between calls with
        // System.setProperty, as Device.startSyncService does.
        final String endpoint = System.getProperty(ENDPOINT_PROPERTY, BuildConfig.DPC_ENDPOINT);
        final HttpsURLConnection connection = MultipleProfileUtils.getInstance()
                .openAuthenticatedHttpConnectionForUser(endpoint + Constants.SETTINGS_CONTROLLER + method,
                        directedId, AuthenticationType.OAuth);
        try {
            connection.setRequestMethod("POST");
            // Output must be enabled before getOutputStream, or the connection will not send a
            // request body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The body is written and its stream closed before getResponseCode, which sends the
            // request if needed and waits for the service's status.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload.getBytes(StandardCharsets.UTF_8));
            }
            final int responseCode = connection.getResponseCode();
            // Any status other than 200 is logged and reported as null instead of thrown,
            // including other 2xx codes such as 204. Callers must therefore check for null as well
            // as catch IOException.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                LogUtils.loge(TAG, String.format("Sync service answered %d to %s.", responseCode, method));
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                final ByteArrayOutputStream body = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                // Copies in 4096-byte chunks until read returns -1 at the end of the stream. A 200
                // with an empty body yields the empty string, not null.
                for (int read; (read = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, read);
                }
                return body.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            connection.disconnect();
        }
    }
}
