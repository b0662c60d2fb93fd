/*
 * Describes how to reach an OAuth2 token endpoint; sealing it to two subtypes lets the token
 * manager switch over them exhaustively.
 */
package de.melnoto.pcon.features.partners.common.token_manager;

import java.net.URI;
import java.util.List;

import org.jspecify.annotations.Nullable;

public sealed interface OAuthClientFlow permits OAuthClientFlowPasswordCredentials, OAuthClientFlowClientCredentials {

    URI tokenUri();
    String clientId();
    @Nullable String clientSecret();
    String grantType();
    
    default List<String> scopes() { return List.of(); }
}
