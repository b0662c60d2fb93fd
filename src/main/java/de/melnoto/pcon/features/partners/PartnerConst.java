package de.melnoto.pcon.features.partners;

/**
 * Application wide constants that have wider usage than particular partner
 * implementations.
 *
 */
public class PartnerConst {

    /**
     * This private constructor prevents instances, because the class only holds constants.
     */
    private PartnerConst() {
        // no instances;
    }

    /** Name of the property to set when an HTTP status code occurs */
    public static final String PM_HTTP_STATUS_CODE = "httpStatus";

    /** Name of the property to set when an HTTP response body has been read */
    public static final String PM_HTTP_RESPONSE_BODY = "body";

}
