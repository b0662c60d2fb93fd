/*
 * Response with a status, error text and per-company lists of article ids.
 */
package de.melnoto.pcon.features.partners.rao.model;

import java.util.List;

public record RaoArticleIndexResponsePdm(String status, String error, List<RaoArticleIndexCompanyPdm> companies) {
}
