/*
 * Binds the "pcon.mail" settings through the constructor. Because of @Validated, binding fails
 * when the sender address is blank.
 */
package de.melnoto.pcon.core.notification;

import jakarta.validation.constraints.NotBlank;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

@ConfigurationProperties(prefix = "pcon.mail")
@Validated
class MailProps {
    @NotBlank
    private String from;

    /**
     * Optional, with no constraint, so it may be null.
     */
    private String replyTo;

    public MailProps(String from, String replyTo) {
        this.from = from;
        this.replyTo = replyTo;
    }

    public String getFrom() {
        return from;
    }

    public String getReplyTo() {
        return replyTo;
    }
}
