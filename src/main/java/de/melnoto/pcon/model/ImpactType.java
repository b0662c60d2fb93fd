/*
 * Impact kinds of a message default; MessageConfigDefault stores their names as labels of a
 * PostgreSQL enum type, so they must match those labels.
 */
package de.melnoto.pcon.model;

public enum ImpactType {
	
	NEGATIVE,
	POSITIVE,
	TRANSIENT

}
