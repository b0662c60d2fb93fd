/*
 * Carries a health payload of any shape together with an error message.
 */
package de.melnoto.pcon.features.partners.rao;

record RaoHealth(Object health, String error) {

}
