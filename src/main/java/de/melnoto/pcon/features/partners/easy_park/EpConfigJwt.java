package de.melnoto.pcon.features.partners.easy_park;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.OffsetDateTime;

/** Information about a JWT from Easy park. */
public record EpConfigJwt(
        String idToken,
        /** Renew 10 minutes before real date. */
        @JsonProperty("validUntilDate") OffsetDateTime validUntill
) {
}
