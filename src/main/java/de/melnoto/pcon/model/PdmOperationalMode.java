/*
 * Operational modes of a Pdm, stored by constant name.
 */
package de.melnoto.pcon.model;

public enum PdmOperationalMode {
	ACTIVE,
	SUSPENDED,
	REMOVED
}
