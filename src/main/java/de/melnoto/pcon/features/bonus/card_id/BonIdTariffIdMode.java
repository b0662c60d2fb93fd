/*
 * Tells how a rule's tariff text is read, as a numeric index or a tariff name; constant order
 * fixes the JSON numbers.
 */
package de.melnoto.pcon.features.bonus.card_id;

enum BonIdTariffIdMode {
    INDEX, NAME;
}
