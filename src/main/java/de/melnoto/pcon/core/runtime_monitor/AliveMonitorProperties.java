/*
 * Holds the alive-monitor settings, bound from the pcon.alive-monitor properties through the
 * constructor; each setting falls back to its @DefaultValue when unset.
 * AliveMonitorSchedulerService reads checkDelay to time the check runs. AliveMonitorService
 * converts defaultAlive to minutes and uses offlineAfterMissingCount as the multiplier for the
 * offline cut-off.
 */
package de.melnoto.pcon.core.runtime_monitor;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.bind.DefaultValue;
import org.springframework.boot.convert.DurationUnit;

@ConfigurationProperties(prefix = "pcon.alive-monitor")
class AliveMonitorProperties {
    /**
     * Bare numbers are read as minutes, so a setting of 10 means ten minutes.
     */
    private final Duration checkDelay;

    /**
     * Bare numbers are read as days, so the default 3 becomes 4320 minutes in evaluateAliveStatus.
     */
    private final Duration defaultAlive;

    private final int offlineAfterMissingCount;

    /**
     * @param checkDelay
     * @param defaultAlive
     * @param offlineAfterMissingCount
     */
    public AliveMonitorProperties(@DefaultValue("5") @DurationUnit(ChronoUnit.MINUTES) Duration checkDelay,
            @DefaultValue("3") @DurationUnit(ChronoUnit.DAYS) Duration defaultAlive,
            @DefaultValue("3") int offlineAfterMissingCount) {
        this.checkDelay = checkDelay;
        this.defaultAlive = defaultAlive;
        this.offlineAfterMissingCount = offlineAfterMissingCount;
    }

    public Duration getCheckDelay() {
        return checkDelay;
    }

    public Duration getDefaultAlive() {
        return defaultAlive;
    }

    public int getOfflineAfterMissingCount() {
        return offlineAfterMissingCount;
    }
}
