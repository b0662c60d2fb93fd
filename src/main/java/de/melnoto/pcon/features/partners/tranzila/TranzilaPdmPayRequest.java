package de.melnoto.pcon.features.partners.tranzila;

import java.math.BigDecimal;

import org.jspecify.annotations.Nullable;

/**
 * Request model of the Tranzila pay request coming from the client.
 *
 * @param uniqueId transaction uuid - mandatory when partial reversal is expected
 * @param posId top pos id or its name
 * @param amount payment amount which has to be scale by power of 10
 */
record TranzilaPdmPayRequest(@Nullable String uniqueId,
                             String posId,
                             BigDecimal amount) {
}
