/*
 * Status, error text and a list of companies with their articles.
 */
package de.melnoto.pcon.features.partners.rao.model;

import java.util.List;

public record RaoArticlesMultipleCompaniesResponse(String status, List<RaoCompany> companies, String error) {
}
