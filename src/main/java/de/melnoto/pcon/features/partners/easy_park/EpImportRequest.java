/*
 * Mutable bean that EpImportPaymentTask fills with one payment's data and posts as the
 * parking-import body. With a Jackson converter, the JSON property names come from the getters.
 */
package de.melnoto.pcon.features.partners.easy_park;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

/**
 * Request body of the EasyPark parking import.
 */
class EpImportRequest {

    private String externalParkingId; // RTB-[ID-Payment]
    private Integer areaNo; // external area no
    /**
     * Taken from the config's general country code.
     */
    private String areaCountryCode;
    /**
     * Set from the payment id's pdm time.
     */
    private OffsetDateTime startDate;
    /**
     * Set from the payment's park end time.
     */
    private OffsetDateTime endDate;
    /**
     * Set from the payment's lpn.
     */
    private String licenseNumber;
    private String subType; // fixed "NORMAL_TIME"
    private BigDecimal parkingFeeInclusiveVAT; // Transaction-Amount
    private BigDecimal parkingFeeVAT; // Configured vat
    /**
     * Copied from the payment's currency.
     */
    private String currency;

    // Optional
    private String carCountryCode;
    /**
     * Never set by createImportRequest, so it stays null.
     */
    private BigDecimal parkingFeeExclusiveVAT;
    /**
     * Latitude and longitude are boxed, so both stay null unless set.
     */
    private Double latitude;
    private Double longitude;
    /**
     * Not filled for payment imports.
     */
    private String parkingSpotNumber;

    /**
     * All accessors are final, so a subclass cannot alter what they read or write.
     */
    public final String getExternalParkingId() {
        return externalParkingId;
    }

    public final void setExternalParkingId(String externalParkingId) {
        this.externalParkingId = externalParkingId;
    }

    public final Integer getAreaNo() {
        return areaNo;
    }

    public final void setAreaNo(Integer areaNo) {
        this.areaNo = areaNo;
    }

    public final String getAreaCountryCode() {
        return areaCountryCode;
    }

    public final void setAreaCountryCode(String areaCountryCode) {
        this.areaCountryCode = areaCountryCode;
    }

    public final OffsetDateTime getStartDate() {
        return startDate;
    }

    public final void setStartDate(OffsetDateTime startDate) {
        this.startDate = startDate;
    }

    public final OffsetDateTime getEndDate() {
        return endDate;
    }

    public final void setEndDate(OffsetDateTime endDate) {
        this.endDate = endDate;
    }

    public final String getLicenseNumber() {
        return licenseNumber;
    }

    public final void setLicenseNumber(String licenseNumber) {
        this.licenseNumber = licenseNumber;
    }

    public final String getSubType() {
        return subType;
    }

    public final void setSubType(String subType) {
        this.subType = subType;
    }

    public final BigDecimal getParkingFeeInclusiveVAT() {
        return parkingFeeInclusiveVAT;
    }

    public final void setParkingFeeInclusiveVAT(BigDecimal parkingFeeInclusiveVAT) {
        this.parkingFeeInclusiveVAT = parkingFeeInclusiveVAT;
    }

    public final BigDecimal getParkingFeeVAT() {
        return parkingFeeVAT;
    }

    public final void setParkingFeeVAT(BigDecimal parkingFeeVAT) {
        this.parkingFeeVAT = parkingFeeVAT;
    }

    public final String getCurrency() {
        return currency;
    }

    public final void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * carCountryCode is never set by the import task.
     */
    public final String getCarCountryCode() {
        return carCountryCode;
    }

    public final void setCarCountryCode(String carCountryCode) {
        this.carCountryCode = carCountryCode;
    }

    public final BigDecimal getParkingFeeExclusiveVAT() {
        return parkingFeeExclusiveVAT;
    }

    public final void setParkingFeeExclusiveVAT(BigDecimal parkingFeeExclusiveVAT) {
        this.parkingFeeExclusiveVAT = parkingFeeExclusiveVAT;
    }

    public final Double getLatitude() {
        return latitude;
    }

    public final void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public final Double getLongitude() {
        return longitude;
    }

    public final void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public final String getParkingSpotNumber() {
        return parkingSpotNumber;
    }

    public final void setParkingSpotNumber(String parkingSpotNumber) {
        this.parkingSpotNumber = parkingSpotNumber;
    }
}
