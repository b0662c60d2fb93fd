package de.melnoto.pcon.core.gdpr;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.bind.DefaultValue;
import org.springframework.boot.convert.DurationUnit;

@ConfigurationProperties("pcon.gdpr.eviction")
class GdprEvictionProperties {
	/**
	 * A bare number is read as days, so "28" and the default "28d" both give 28 days.
	 */
	@DurationUnit(ChronoUnit.DAYS)
	private Duration lpn;

	public GdprEvictionProperties(@DefaultValue("28d") @DurationUnit(ChronoUnit.DAYS) Duration lpn) {
		super();
		this.lpn = lpn;
	}


	public Duration getLpn() { return lpn; }
}
