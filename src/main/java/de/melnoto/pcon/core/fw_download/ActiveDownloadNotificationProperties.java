package de.melnoto.pcon.core.fw_download;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.convert.DurationUnit;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * See {@link ActiveDownloadNotificationService}.
 */
@Component
@ConfigurationProperties(prefix = "pcon.pdm.active-download-notification")
@Validated
public class ActiveDownloadNotificationProperties {

    /**
     * How often do we run the download notification.<br>
     */
    @DurationUnit(ChronoUnit.MINUTES)
    private Duration polingDelay = Duration.ofMinutes(15);


    /**
     * Delay before the first download notification run.
     */
    @DurationUnit(ChronoUnit.MINUTES)
    private Duration initialDelay = Duration.ofMinutes(5);

    /**
     * The maximum number of download that we can notify in one single notification round.
     */
    @Min(1)
    @Max(100)
    private int maxDownloads = 50;

    /**
     * Feeds the fixed delay of the scheduled run; a bare number in the property is read as
     * minutes, so "15" means 15 minutes.
     */
    public Duration getPolingDelay() {
        return polingDelay;
    }

    public void setPolingDelay(Duration polingDelay) {
        this.polingDelay = polingDelay;
    }

    /**
     * Feeds the initial delay of the scheduled run, also read in minutes when no unit is given.
     */
    public Duration getInitialDelay() {
        return initialDelay;
    }

    public void setInitialDelay(Duration initialDelay) {
        this.initialDelay = initialDelay;
    }

    /**
     * Validated to 1..100 at binding and used as the number of SMSs sent per run.
     */
    public int getMaxDownloads() {
        return maxDownloads;
    }

    public void setMaxDownloads(int maxDownloads) {
        this.maxDownloads = maxDownloads;
    }

}
