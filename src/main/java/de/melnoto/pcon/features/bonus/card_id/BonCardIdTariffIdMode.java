/*
 * States how a rule's tariff text is read: as a number or a tariff name.
 */
package de.melnoto.pcon.features.bonus.card_id;

enum BonCardIdTariffIdMode {
	INDEX,
	NAME
}
