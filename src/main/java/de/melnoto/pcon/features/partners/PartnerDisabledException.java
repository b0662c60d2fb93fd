package de.melnoto.pcon.features.partners;

/**
 * Indicates that a partner configuration is disabled.
 *
 */
public class PartnerDisabledException extends RuntimeException {

    /**
     * This exception is unchecked, so callers need not declare it. The fixed UID keeps the
     * serialized form stable when the class is recompiled.
     */
    private static final long serialVersionUID = -8027390086458302886L;

    /**
     * Creates a 'PartnerDisabledException' instance.
     */
    public PartnerDisabledException() {
        super();
    }


    /**
     * Creates a 'PartnerDisabledException' instance with the given message.
     *
     * @param message the message as to why the partner is disabled
     */
    public PartnerDisabledException(String message) {
        super(message);
    }


}
