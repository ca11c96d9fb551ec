package com.elverel.oauth.service;

import com.elverel.oauth.configs.PluginOAuthConfig;
import com.elverel.oauth.interfaces.IOAuthConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * Parses OAuth configs and finds the built-in ones, class-path resources under oauth-configs/.
 */
public final class OAuthConfigRegistry {
    /**
     * @return the config of that XML document, or null where it is not well-formed
     */
    public static PluginOAuthConfig parseOAuthConfig(String xml) {
        // Any exception gives null, a null xml included. Any well-formed document is accepted,
        // whatever its root tag.
        try {
            return new PluginOAuthConfig(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null or empty id gives the bare class. For example, ("snowflake", "") gives "snowflake"
     * and ("acme", "corp") gives "acme:corp".
     */
    public static String formatConfigId(String dbClass, String oauthConfigId) {
        return StringUtils.isEmpty(oauthConfigId) ? dbClass : dbClass + ":" + oauthConfigId;
    }

    /**
     * @return the built-in config for that class and id, or null where there is none
     */
    public static IOAuthConfig getOAuthConfig(String dbClass, String oauthConfigId)
            throws IOException {
        String resource = "oauth-configs/" + formatConfigId(dbClass, oauthConfigId) + ".xml";
        try (InputStream in = OAuthConfigRegistry.class.getClassLoader()
                .getResourceAsStream(resource)) {
            // Gives null both when the resource is missing and when it is malformed. The stream is
            // closed either way.
            return in == null ? null
                    : parseOAuthConfig(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
