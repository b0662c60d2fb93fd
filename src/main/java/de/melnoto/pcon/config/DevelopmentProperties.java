package de.melnoto.pcon.config;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.bind.DefaultValue;

/**
 * Possible extra configuration parameters for development
 * purpose.
 */
@ConfigurationProperties(prefix = "pcon.development")
public class DevelopmentProperties {


    private final boolean disableTrcCheck;
    private final boolean filterEmails;
    private final boolean disableCsrf;
    private final boolean disableCrcValidation;

    private final Duration soTimeout;

    /**
     * Every switch defaults to false, so a configuration without pcon.development keeps all checks
     * active. soTimeout defaults to five minutes; the "5m" text is converted by Spring's Duration
     * binding, and plain numbers are read as milliseconds.
     */
    public DevelopmentProperties(
            // Do not discard already seen transaction identifiers
            @DefaultValue("false") boolean disableTrcCheck,
            // Sending of emails is intercepted.
            @DefaultValue("false") boolean filterEmails,
            // Disable CSRF security header
            @DefaultValue("false") boolean disableCsrf,
            // Do not check CRC of picture uploads
            @DefaultValue("false") boolean disableCrcValidation,
            // Read timeout (a.k.a SO_TIMEOUT) for sockets
            @DefaultValue("5m") Duration soTimeout) {
        this.disableTrcCheck = disableTrcCheck;
        this.filterEmails = filterEmails;
        this.disableCsrf = disableCsrf;
        this.disableCrcValidation = disableCrcValidation;
        this.soTimeout = soTimeout;
    }

    public boolean isDisableTrcCheck() {
        return disableTrcCheck;
    }

    public boolean isFilterEmails() {
        return filterEmails;
    }

    public boolean isDisableCsrf() {
        return disableCsrf;
    }

    public boolean isDisableCrcValidation() {
        return disableCrcValidation;
    }

    public Duration getSoTimeout() {
        return soTimeout;
    }
}
