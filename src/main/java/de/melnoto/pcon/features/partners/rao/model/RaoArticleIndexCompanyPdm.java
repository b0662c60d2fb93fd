/*
 * Lists the article ids offered under one company id and name.
 */
package de.melnoto.pcon.features.partners.rao.model;

import java.util.List;

public record RaoArticleIndexCompanyPdm(
		String companyId,
		String companyName,
		List<String> articleIds
) {
}
