/*
 * Immutable holder of an lpn, zone id, company id and a BigDecimal payment amount.
 */
package de.melnoto.pcon.features.partners.rao.model;

import java.math.BigDecimal;

public record PbaPaytmentRequestPdm(String lpn, String zoneId, String companyId, BigDecimal amount) {
}
