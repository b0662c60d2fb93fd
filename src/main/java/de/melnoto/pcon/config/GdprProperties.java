/*
 * Binds the "pcon.gdpr" configuration prefix into an immutable flag through constructor binding,
 * with protect defaulting to false when the property is unset.
 */
package de.melnoto.pcon.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.bind.DefaultValue;

/**
 * Defines parameters for GDPR modes.
 */
@ConfigurationProperties("pcon.gdpr")
public class GdprProperties {
	private boolean protect;

	public GdprProperties(@DefaultValue("false")boolean protect) {
		super();
		this.protect = protect;
	}

	public boolean isProtect() { return protect; }
}
