/*
 * One company's id, name and the articles it offers.
 */
package de.melnoto.pcon.features.partners.rao.model;

import java.util.List;

public record RaoCompany(String id, String name, List<RaoArticle> articles) {
}
