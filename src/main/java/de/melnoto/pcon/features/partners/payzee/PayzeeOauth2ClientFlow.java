/*
 * Adapts the auth section of a PayzeeConfigDto to the client-credentials flow the token manager
 * runs for a Payzee token. Each call reads the config passed in at construction.
 */
package de.melnoto.pcon.features.partners.payzee;

import de.melnoto.pcon.features.partners.common.token_manager.OAuthClientFlowClientCredentials;

import java.net.URI;

import org.jspecify.annotations.Nullable;

class PayzeeOauth2ClientFlow implements OAuthClientFlowClientCredentials {
	private final PayzeeConfigDto config;

	public PayzeeOauth2ClientFlow(PayzeeConfigDto config) {
		this.config = config;
	}

	@Override
	public URI tokenUri() {
		return URI.create(this.config.auth().tokenUri());
	}

	@Override
	public String clientId() {
		return this.config.auth().clientId();
	}

	@Override
	public @Nullable String clientSecret() {
		// With the default config this is the empty string, not null.
		return this.config.auth().clientSecret();
	}
}
