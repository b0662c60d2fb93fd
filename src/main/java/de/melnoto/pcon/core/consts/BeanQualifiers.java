package de.melnoto.pcon.core.consts;

/**
 * Holds bean name strings so that a bean's declared name and the qualifiers that select it share
 * one constant.
 */
public final class BeanQualifiers {

    /** The default enforcement DAO implementation. */
    public static final String BQ_ENFORCEMENT_DEFAULT_DAO = "defaultEnforcementDao";

    /** The TCP PDM firmware part server. */
    public static final String BQ_DOWNLOAD_TCP = "pdmFirmwareDownloadTcp";

    /** The UDP PDM firmware part server. */
    public static final String BQ_DOWNLOAD_UDP = "pdmFirmwareDownloadUdp";

    private BeanQualifiers() {
    }

}
