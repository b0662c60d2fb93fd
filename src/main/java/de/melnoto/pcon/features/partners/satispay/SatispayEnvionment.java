/*
 * Lists the production and staging base URLs, parsing each once at enum initialisation into a URI
 * that endpoint() returns.
 */
package de.melnoto.pcon.features.partners.satispay;

import java.net.URI;

import org.springframework.web.util.UriComponentsBuilder;

enum SatispayEnvionment {
	PRODUCTION("https://authservices.satispay.com/"),
	STAGE("https://staging.authservices.satispay.com/");

	private final URI uri;

	SatispayEnvionment(String uriStr) {
		this.uri = UriComponentsBuilder.fromUriString(uriStr).build().toUri();
	}

	public URI endpoint() {
		return uri;
	}
}
