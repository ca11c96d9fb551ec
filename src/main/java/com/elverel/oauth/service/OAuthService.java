/*
 * Runs one interactive authorization-code sign-in. It takes a config registered from plugin XML,
 * or else the built-in one for the connection's class and id, and starts a local HTTP server on
 * the redirect URI. It then opens the authorization URL and waits for the redirect's query.
 * Finally it exchanges the code at the token URI and merges the token JSON into a copy of the
 * connection attributes. Registered configs sit in one map shared by all calls, while each call
 * owns its own server and queue.
 */
package com.elverel.oauth.service;

import com.elverel.oauth.interfaces.IOAuthConfig;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Runs the OAuth authorization-code flow for a connector's config.
 */
@Service
public class OAuthService {
    /**
     * Keys use the form formatConfigId builds. A value is null where the XML did not parse, and a
     * null value falls through to the built-in lookup.
     */
    private final Map<String, IOAuthConfig> m_pluginConfigs = new HashMap<>();

    /**
     * Upper bound, in seconds, on the wait for the browser redirect; it is 300 unless the property
     * is set.
     */
    @Value("${oauth.timeout-seconds:300}")
    private long m_timeoutSeconds;

    public void registerPluginOAuth(String id, String xml) {
        m_pluginConfigs.put(id, OAuthConfigRegistry.parseOAuthConfig(xml));
    }

    /**
     * Signs in with the config of the attributes "class" and "oauth-config-id", its URIs resolved
     * against "instanceurl", and returns a copy of the attributes with the token response added.
     */
    public Map<String, String> initialAuthorization(Map<String, String> connectionAttrs)
            throws IOException, InterruptedException, TimeoutException {
        String dbClass = connectionAttrs.get("class");
        String configId = connectionAttrs.getOrDefault("oauth-config-id", "");
        // Class acme with id corp gives the key acme:corp; with no id it is just acme.
        IOAuthConfig config = m_pluginConfigs.get(OAuthConfigRegistry.formatConfigId(dbClass, configId));
        if (config == null) {
            config = OAuthConfigRegistry.getOAuthConfig(dbClass, configId);
        }
        // Relative auth and token URIs from the config resolve against this. With no instance URL,
        // the empty base leaves a relative auth URI relative, and the check below rejects it.
        URI instanceUrl = URI.create(connectionAttrs.getOrDefault("instanceurl", ""));
        URI authUri = instanceUrl.resolve(config.getAuthUri().orElse(""));
        if (!authUri.isAbsolute()) {
            throw new IllegalArgumentException("An instance URL is required for " + dbClass);
        }
        String clientId = config.getClientId().orElse("");
        String redirect = config.getRedirectUri().orElse("");
        // A scopes attribute on the connection overrides the config's default scopes.
        String scope = connectionAttrs.getOrDefault("oauth-scopes", config.getScopes().orElse(""));
        URI redirectUri = URI.create(redirect);
        BlockingQueue<String> callbacks = new ArrayBlockingQueue<>(1);
        // Binds to the redirect URI's host and port so the authorization server's redirect lands
        // on this process.
        HttpServer server = HttpServer.create(new InetSocketAddress(redirectUri.getHost(), redirectUri.getPort()), 0);
        // Answers 200 with no body and hands the raw query to the waiting thread. On this
        // capacity-one queue, offer drops any later callback rather than blocking the server
        // thread.
        server.createContext(redirectUri.getPath(), exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            callbacks.offer(Objects.toString(exchange.getRequestURI().getRawQuery(), ""));
        });
        server.start();
        String query;
        try {
            // Values are URL-encoded, so scope read write is sent as scope=read+write.
            openBrowser(URI.create(authUri + "?" + form("response_type", "code", "client_id", clientId,
                    "redirect_uri", redirect, "scope", scope)));
            // poll returns null when the wait runs out.
            query = callbacks.poll(m_timeoutSeconds, TimeUnit.SECONDS);
        } finally {
            // Stopping in finally frees the port after a timeout, an interruption or a failure to
            // open the browser.
            server.stop(0);
        }
        if (query == null) {
            throw new TimeoutException("no callback within " + m_timeoutSeconds + " seconds");
        }
        String code = null;
        // The last code= parameter wins. A redirect carrying only error parameters leaves code
        // null, and the whole query is reported.
        for (String param : query.split("&")) {
            if (param.startsWith("code=")) {
                code = URLDecoder.decode(param.substring(5), StandardCharsets.UTF_8);
            }
        }
        if (code == null) {
            throw new IllegalStateException("Authorization failed: " + query);
        }
        HttpRequest request = HttpRequest.newBuilder(instanceUrl.resolve(config.getTokenUri().orElse("")))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form("grant_type", "authorization_code",
                        "code", code, "redirect_uri", redirect, "client_id", clientId,
                        "client_secret", config.getClientSecret().orElse(""))))
                .build();
        HttpResponse<String> response = HttpClient.newHttpClient()
                .send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IllegalStateException("Token request failed: " + response.body());
        }
        Map<String, String> result = new HashMap<>(connectionAttrs);
        // Primitive fields are stored as their string values, and objects and arrays as JSON text.
        // Each field overwrites any connection attribute of the same name.
        JsonParser.parseString(response.body()).getAsJsonObject().entrySet().forEach(field -> result.put(
                field.getKey(), field.getValue().isJsonPrimitive() ? field.getValue().getAsString()
                        : field.getValue().toString()));
        return result;
    }

    /**
     * The URL is always printed to stderr so the user can sign in by hand where no desktop browser
     * is available. Subclasses can replace this step.
     */
    protected void openBrowser(URI uri) throws IOException {
        System.err.println("Sign in at: " + uri);
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(uri);
        }
    }

    /**
     * Arguments alternate name and value and must come in an even number. Only values are encoded,
     * and pairs are joined with &.
     */
    private static String form(String... pairs) {
        StringJoiner joiner = new StringJoiner("&");
        for (int i = 0; i < pairs.length; i += 2) {
            joiner.add(pairs[i] + "=" + URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        return joiner.toString();
    }
}
