/*
 * Article entry with price, vat and period, plus quantity and lpn constraints held as
 * RaoArticleOption.
 */
package de.melnoto.pcon.features.partners.rao.model;

import java.math.BigDecimal;

public record RaoArticle(
		String id, String name, String description,
		Double price, BigDecimal vat, String period,
		RaoArticleOption quantity, RaoArticleOption lpn
) {
}
