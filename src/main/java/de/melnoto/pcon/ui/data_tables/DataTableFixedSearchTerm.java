/*
 * An immutable carrier of three strings: name, value and term.
 */
package de.melnoto.pcon.ui.data_tables;

public record DataTableFixedSearchTerm(
        String name,
        String value,
        String term
) { }
