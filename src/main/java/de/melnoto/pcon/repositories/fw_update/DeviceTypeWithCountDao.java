/*
 * Holds one device type with a visible count and a total count, built by a JPQL constructor
 * expression in the software description queries; the setters allow changing the values
 * afterwards.
 */
package de.melnoto.pcon.repositories.fw_update;

import de.melnoto.pcon.model.download.DeviceType;

/**
 * Dao to retrieve DeviceType with counting information.
 */
public class DeviceTypeWithCountDao {
    private DeviceType deviceType;
    private long countVisible;
    private long countAll;

    /**
     * The device type arrives as Enum<DeviceType> and is cast; the Long counts are unboxed, so a
     * null count throws NullPointerException.
     */
    public DeviceTypeWithCountDao(Enum<DeviceType> deviceType, Long countVisible, Long countAll) {
        this.deviceType = (DeviceType)deviceType;
        this.countVisible = countVisible;
        this.countAll = countAll;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public long getCountVisible() {
        return countVisible;
    }

    public void setCountVisible(long countVisible) {
        this.countVisible = countVisible;
    }

    public long getCountAll() {
        return countAll;
    }

    public void setCountAll(long countAll) {
        this.countAll = countAll;
    }
}
