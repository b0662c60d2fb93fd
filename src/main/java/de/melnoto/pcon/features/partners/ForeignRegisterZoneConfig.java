package de.melnoto.pcon.features.partners;

/**
 * Represents the configuration of a zone that registers its payments to a
 * foreign register.
 *
 */
public interface ForeignRegisterZoneConfig {

    /**
     * @return the Id of the RTB zone
     */
    Integer rtbId();

}
