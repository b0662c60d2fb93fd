/*
 * Carries the SMS gateway settings bound from the pcon.sms-gateway prefix, set once through the
 * constructor and read only through getters. The gateway sender reads the account, the two service
 * types and the optional endpoint from here.
 */
package de.melnoto.pcon.core.notification.sms;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

@ConfigurationProperties("pcon.sms-gateway")
@Validated
public class SmsNotificationConfigurationProperties {

    /**
     * Kept as the default unless the constructor receives a non-null type.
     */
    private String type = "Lox24";

    private String username;

    private String password;

    /**
     * Service type sent with ordinary text; machineType is used instead when a message matches the
     * machine-message pattern.
     */
    private String humanType;

    private String machineType;

    /**
     * Gateway endpoint; when absent the gateway service uses its own default.
     */
    private String url;

    public SmsNotificationConfigurationProperties(final String type, final String username, final String password,
            final String humanType, final String machineType, final String url) {
        if (type != null) {
            this.type = type;
        }
        this.username = username;
        this.password = password;
        this.humanType = humanType;
        this.machineType = machineType;
        this.url = url;
    }

    public String getType() {
        return this.type;
    }

    public String getUsername() {
        return this.username;
    }

    public String getPassword() {
        return this.password;
    }

    public String getHumanType() {
        return this.humanType;
    }

    public String getMachineType() {
        return this.machineType;
    }

    public String getUrl() {
        return this.url;
    }
}
