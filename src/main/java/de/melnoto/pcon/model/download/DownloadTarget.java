package de.melnoto.pcon.model.download;

import de.melnoto.pcon.model.EnumIndexOutOfBoundsException;
import de.melnoto.pcon.model.PdmHwDevicePart;

import java.util.Optional;

/**
 * Target of a download plan. E.g. Modem FW means that this download plan
 * installs new software on the PDM devices' modems of an area. Used to
 * determine devices to which the download plan applies.
 */
public enum DownloadTarget {
    //range 1 - 11
    CONFIG(0x01, DeviceType.PDM_CONFIG),
    /**
     * The uty codes run 1 to 11 while ordinals run 0 to 10. For example, PDM has ordinal 1 but uty
     * 2.
     */
    PDM(0x02, DeviceType.PDM_FW),
    MODEM(0x03, DeviceType.MODEM),

    PRINTER_1(0x4, DeviceType.PRINTER),
    PRINTER_2(0x5, DeviceType.PRINTER),

    CARD_READER_1(0x6, DeviceType.CARD_READER),
    CARD_READER_2(0x7, DeviceType.CARD_READER),

    /**
     * No device type is set for this target or BNA, so deviceType() returns null for them.
     */
    COIN_SELECTOR_FW(0x8, null),
    COIN_SELECTOR_DATA(0x9, DeviceType.COIN_SELECTOR),

    BNA(0x0A, null),

    DISPLAY(0x0B, DeviceType.DISPLAY);


    private int uty;
    private DeviceType deviceType;

    DownloadTarget(int uty, DeviceType deviceType) {
        this.uty = uty;
        this.deviceType = deviceType;
    }

    public int uty() {
        return uty;
    }

    public DeviceType deviceType() {
        return deviceType;
    }

    /**
     * Uses ordinals, not uty codes. An out-of-range value throws ArrayIndexOutOfBoundsException,
     * unlike fromUty.
     */
    public static DownloadTarget fromOrdinal(int ordinal) {
        return DownloadTarget.values()[ordinal];
    }

    /**
     * Convenience method for mapping a hardware report to the download target. This is helpful
     * to e.g. compare a specific firmware version from the download target with the software version from the
     * hardware report.
     * @param deviceName components of the hardware report are identified by name
     * @param part report may either contain configuration data or firmware
     * @return optional DownloadTarget matching name and part
     */
    public static Optional<DownloadTarget> formHwReport(String deviceName, PdmHwDevicePart part) {
        // The same name maps differently depending on the part. For example, "coin_selector" gives
        // COIN_SELECTOR_DATA for CONFIG but COIN_SELECTOR_FW for DEVICE. A null part yields empty,
        // and a null deviceName throws.
        if(PdmHwDevicePart.CONFIG.equals(part)) {
            switch (deviceName.toLowerCase()) {
                case "pdm":
                    return Optional.of(CONFIG);
                case "coin_selector":
                    return Optional.of(COIN_SELECTOR_DATA);
                default:
                    return Optional.empty();
            }
        } else if(PdmHwDevicePart.DEVICE.equals(part)) {
            switch (deviceName.toLowerCase()) {
                case "pdm":
                    return Optional.of(PDM);
                case "modem":
                    return Optional.of(MODEM);
                case "printer_1":
                    return Optional.of(PRINTER_1);
                case "printer_2":
                    return Optional.of(PRINTER_2);
                case "card_reader_1":
                    return Optional.of(CARD_READER_1);
                case "card_reader_2":
                    return Optional.of(CARD_READER_2);
                case "coin_selector":
                    return Optional.of(COIN_SELECTOR_FW);
                case "bna":
                    return Optional.of(BNA);
                case "display":
                    return Optional.of(DISPLAY);
                default:
                    return Optional.empty();
            }
        } else {
             return Optional.empty();
        }
    }

    /**
     * Linear search by uty code. A code outside 1 to 11 raises EnumIndexOutOfBoundsException.
     */
    public static DownloadTarget fromUty(int value) {
        for (DownloadTarget e : values()) {
            if (value == e.uty()) {
                return e;
            }
        }
        throw new EnumIndexOutOfBoundsException(value, DownloadTarget.class);
    }
}
