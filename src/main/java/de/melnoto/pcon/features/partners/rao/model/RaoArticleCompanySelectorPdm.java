/*
 * Selects articles by company and one zone key/value pair, with skip and limit.
 */
package de.melnoto.pcon.features.partners.rao.model;

public record RaoArticleCompanySelectorPdm(
		String companyId,
		String zoneKey, String zoneValue,
		Integer skip, Integer limit
) {
}
