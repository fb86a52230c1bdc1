/*
 * Stand-in for the cloud sync service (a server that cannot be had here): a small working HTTPS
 * service on the loopback address and a free port, started in-process by the tests and the start.
 * Its key comes from the javax.net.ssl.keyStore properties (made at build time, see pom.xml).
 *
 * It serves POST /settings/syncDevicePrivacySettings, knows the account from the header that the
 * sign-in stand-in adds, and keeps each account's settings in memory. For each app and setting in
 * the request it takes the device's value and version when it holds none, or when the device marks
 * the setting settingChanged with a currentVersion above its own; otherwise it keeps its own. A
 * setting sent without a version is not merged. It answers every setting it holds for the apps in
 * the request. A change made in the cloud is a POST from another device of the same account.
 */
package com.amazon.dpcclient.host;

import com.amazon.identity.auth.device.api.AuthenticatedURLConnection;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class SyncService implements AutoCloseable {
    private static final String SYNC_PATH = "/settings/syncDevicePrivacySettings";

    private final HttpsServer mServer;
    /** Account, then app, then setting name, to the held {"value", "currentVersion"}. */
    private final Map<String, Map<String, Map<String, JSONObject>>> mAccounts = new HashMap<>();

    private SyncService(final HttpsServer server) {
        mServer = server;
    }

    public static SyncService start() throws IOException, GeneralSecurityException {
        final char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keyStore.load(in, password);
        }
        final KeyManagerFactory keyManagers =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        final HttpsServer server =
                HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        final SyncService service = new SyncService(server);
        server.createContext("/", service::handle);
        server.start();
        return service;
    }

    /** The base URL that the app's dpc.endpoint setting takes. */
    public String endpoint() {
        return "https://localhost:" + mServer.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final String account = exchange.getRequestHeaders().getFirst(AuthenticatedURLConnection.ACCOUNT_HEADER);
        int status = 200;
        String answer = "";
        if (!"POST".equals(exchange.getRequestMethod()) || !SYNC_PATH.equals(exchange.getRequestURI().getPath())) {
            status = 404;
        } else if (account == null) {
            status = 401;
        } else {
            try (InputStream in = exchange.getRequestBody()) {
                answer = sync(account, new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (JSONException e) {
                status = 400;
            }
        }
        final byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String sync(final String account, final JSONObject request) throws JSONException {
        final Map<String, Map<String, JSONObject>> held = mAccounts.computeIfAbsent(account, a -> new HashMap<>());
        final JSONObject answer = new JSONObject();
        for (final Iterator<String> apps = request.keys(); apps.hasNext(); ) {
            final String app = apps.next();
            final Map<String, JSONObject> heldForApp = held.computeIfAbsent(app, a -> new HashMap<>());
            final JSONObject settings = request.getJSONObject(app).getJSONObject("settings");
            for (final Iterator<String> names = settings.keys(); names.hasNext(); ) {
                final String name = names.next();
                final JSONObject device = settings.getJSONObject(name);
                if (!device.has("currentVersion")) {
                    continue;
                }
                final int version = device.getInt("currentVersion");
                final JSONObject own = heldForApp.get(name);
                if (own == null || (device.optBoolean("settingChanged") && version > own.getInt("currentVersion"))) {
                    heldForApp.put(name, new JSONObject()
                            .put("value", device.getString("value"))
                            .put("currentVersion", String.valueOf(version)));
                }
            }
            answer.put(app, new JSONObject().put("settings", new JSONObject(heldForApp)));
        }
        return answer.toString();
    }
}
