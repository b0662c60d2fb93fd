/*
 * Binds pcon.cloud.features.enable-s95-over-http into one immutable flag through the constructor.
 * When the property is absent, @DefaultValue makes the flag false, so plain-HTTP S95 stays off
 * unless it is set.
 */
package de.melnoto.pcon.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.bind.DefaultValue;

@ConfigurationProperties(prefix = "pcon.cloud.features")
public class CloudFeaturesProperties {

    /**
     * Whether S95 communication over plain HTTP is enabled.
     */
    private final boolean enableS95OverHttp;

    public CloudFeaturesProperties(@DefaultValue("false") boolean enableS95OverHttp) {
        this.enableS95OverHttp = enableS95OverHttp;
    }

    public boolean isEnableS95OverHttp() {
        return enableS95OverHttp;
    }
}
