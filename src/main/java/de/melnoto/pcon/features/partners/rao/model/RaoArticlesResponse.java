/*
 * Reply of the articles endpoint: status, companies and error text.
 */
package de.melnoto.pcon.features.partners.rao.model;

import java.util.List;

public record RaoArticlesResponse(String status, List<RaoCompany> companies, String error) {

}
