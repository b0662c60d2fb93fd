/*
 * Binds settings under the pcon.partner.rao prefix; the url is the base from which the real-time
 * requests build their RAO endpoints.
 */
package de.melnoto.pcon.features.partners.rao;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("pcon.partner.rao")
class RaoProperties {
	private final String url;

	public RaoProperties(String url, String user, String password) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
