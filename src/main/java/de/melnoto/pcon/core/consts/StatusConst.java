/*
 * Holds PDM status codes as short constants, so other code can compare received status values by
 * name; the private constructor keeps the class from being instantiated.
 */
package de.melnoto.pcon.core.consts;

/**
 * PDM status codes.
 */
public final class StatusConst {

    public static final short TDOOR_CLOSED = 0x38;

    public static final short PAPER_ROLE_CHANGED = 0x41;

    public static final short PARAMETRIC_CARD_UPLOAD = 0x5B;

    public static final short MODEM_UPLOAD = 0x70;

    public static final short FW_DOWNLOADED = 0x71;

    public static final short FW_ACTIVATED = 0x72;

    public static final short FW_ACTIVATED_CARD_READER = 0x7C;

    public static final short FW_ACTIVATED_PRINTER = 0x9E;

    public static final short FW_ACTIVATED_MODEM = 0x9F;

    public static final short FW_TRANSFER_SUCCESS = 0xE1;

    /**
     * Typed as short rather than byte because some codes exceed 0xFF, such as 0x100 here and 1300
     * below.
     */
    public static final short FW_TRANSFER_FAILURE = 0x100;

    public static final short FW_ACTIVATION_SUCCESS = 0xE2;

    public static final short FW_ACTIVATION_FAILURE = 0x102;

    public static final short PDM_IS_OFFLINE = 1300;

    public static final short PDM_IS_ONLINE = 1301;

    private StatusConst() {
    }

}
