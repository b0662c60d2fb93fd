package de.melnoto.pcon.features.partners.rao_common;

/**
 * Constants used by Rao and Rao2 standards for communication between client and server.
 */
public class RaoStdCommElements {
    /**
     * These header names are what Rao and Rao2 clients send and read, so renaming one breaks those
     * clients.
     */
    public static final String HEADER_HASH = "Data-Hash";
    public static final String HEADER_RAO_COMPANY_ID = "Rao-Company-Id";
    public static final String HEADER_STREAM_SKIP = "Stream-Skip";
    public static final String HEADER_STREAM_LIMIT = "Stream-Limit";
    public static final String HEADER_STREAM_SIZE = "Stream-Size";
}
