/*
 * Pairs a property name with a value to filter an article index.
 */
package de.melnoto.pcon.features.partners.rao.model;

public record ArticleIndexFilter(
		String property,
		String value) {
}
