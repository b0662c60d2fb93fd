package de.melnoto.pcon.ui.controllers.model;

/**
 * Data object to convey information about an areas GDPR settings.
 */
public record	UiAreaGdpr(Integer cleanLpnAfter) {

}
