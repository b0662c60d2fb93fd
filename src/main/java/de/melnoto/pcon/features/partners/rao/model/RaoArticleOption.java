/*
 * Min, max and required flag for an article input; each may be null.
 */
package de.melnoto.pcon.features.partners.rao.model;

public record RaoArticleOption(Integer min, Integer max, Boolean required) {
}
