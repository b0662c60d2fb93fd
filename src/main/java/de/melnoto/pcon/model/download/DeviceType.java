package de.melnoto.pcon.model.download;

import de.melnoto.pcon.model.EnumIndexOutOfBoundsException;

public enum DeviceType {
    /* firmware images of the PDM */
    PDM_FW(0x1),

    /* firmware images of the modem */
    MODEM(0x2),

    /* firmware images of the printer */
    PRINTER(0x20),

    /* firmware images for the generic card reader */
    CARD_READER(0x4000),

    /* configuration data for the coin selector */
    COIN_SELECTOR(0x200),

    /* device configuration data */
    PDM_CONFIG(0x8),


    /* firmware images for the Display */
    DISPLAY(0x30);

    public static final int NOT_UPDATABLE = -1;

    private int code;

    DeviceType(int code) {
        this.code = code;
    }

    /**
     * Looks up by declaration position, not by code, so reordering the constants changes the
     * result. An out-of-range ordinal raises EnumIndexOutOfBoundsException rather than the array
     * exception.
     */
    public static DeviceType fromOrdinal(int ordinal) {
        try {
            return values()[ordinal];
        } catch (IndexOutOfBoundsException e) {
            throw new EnumIndexOutOfBoundsException(ordinal, DeviceType.class);
        }
    }

    /**
     * Returns the code, not the ordinal. For example, PRINTER gives 0x20 even though it is the
     * third constant.
     */
    public int getWiw() {
        return code;
    }
}
