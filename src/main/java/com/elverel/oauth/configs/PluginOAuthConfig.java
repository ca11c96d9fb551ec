/*
 * Reads OAuth settings from an XML element: each getter looks up the first descendant element with
 * a fixed tag name and returns its trimmed text. A setting whose element is absent, or whose text
 * is blank, comes back empty, so callers can fall back with orElse.
 */
package com.elverel.oauth.configs;

import com.elverel.oauth.interfaces.IOAuthConfig;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An OAuth config read from a {@code pluginOAuthConfig} XML document, one child element a value.
 */
public class PluginOAuthConfig implements IOAuthConfig {
    private final Element m_root;

    public PluginOAuthConfig(Element root) {
        m_root = root;
    }

    /**
     * getElementsByTagName searches all descendants in document order, not only direct children,
     * and only the first match counts. For example, <clientId>  abc </clientId> gives abc, and
     * <scopes>   </scopes> gives empty.
     */
    private Optional<String> get(String name) {
        NodeList nodes = m_root.getElementsByTagName(name);
        return nodes.getLength() == 0 ? Optional.empty()
                : Optional.ofNullable(StringUtils.trimToNull(nodes.item(0).getTextContent()));
    }

    public Optional<String> getOAuthConfigId() {
        return get("oauthConfigId");
    }

    @Override
    public Optional<String> getDbClass() {
        return get("dbclass");
    }

    @Override
    public Optional<String> getClientId() {
        return get("clientId");
    }

    @Override
    public Optional<String> getClientSecret() {
        return get("clientSecret");
    }

    @Override
    public Optional<String> getRedirectUri() {
        return get("redirectUri");
    }

    @Override
    public Optional<String> getAuthUri() {
        return get("authUri");
    }

    @Override
    public Optional<String> getTokenUri() {
        return get("tokenUri");
    }

    @Override
    public Optional<String> getScopes() {
        return get("scopes");
    }
}
