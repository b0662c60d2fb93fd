/*
 * Status, error and one company with its articles; null fields are omitted when serialized to
 * JSON.
 */
package de.melnoto.pcon.features.partners.rao.model;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record RaoArticlesSingleCompanyResponse(String status, RaoCompany company, String error) {
}
