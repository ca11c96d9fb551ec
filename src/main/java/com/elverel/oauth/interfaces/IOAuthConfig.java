package com.elverel.oauth.interfaces;

import java.util.Optional;

/**
 * Settings of one OAuth authorization server; a missing setting is empty.
 */
public interface IOAuthConfig {
    /**
     * Together with a config id, the class forms the registry lookup key.
     */
    Optional<String> getDbClass();

    Optional<String> getClientId();

    Optional<String> getClientSecret();

    Optional<String> getRedirectUri();

    Optional<String> getAuthUri();

    Optional<String> getTokenUri();

    Optional<String> getScopes();
}
