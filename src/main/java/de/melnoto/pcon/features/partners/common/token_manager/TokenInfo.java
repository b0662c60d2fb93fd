/*
 * Pairs a token string with the moment it stops counting as valid.
 */
package de.melnoto.pcon.features.partners.common.token_manager;

import java.time.OffsetDateTime;

record TokenInfo(
        String value,
        OffsetDateTime expiration
) {
    public static final TokenInfo INVALID = new TokenInfo("", OffsetDateTime.MIN);
}
