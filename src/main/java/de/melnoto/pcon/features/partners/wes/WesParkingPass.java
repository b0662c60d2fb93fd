/*
 * Mutable bean holding the result of a WES parking pass check. verifyUserPass has the REST
 * template deserialize the response body into it, and WesRtrRequest.execute then copies selected
 * fields into the real-time result map.
 */
package de.melnoto.pcon.features.partners.wes;

import java.time.OffsetDateTime;

class WesParkingPass {

	private String idUser;
	private String category;
	private String idZone;
	/**
	 * Converted to the area's local time in execute and returned as validFrom; a null value is
	 * passed on as a null entry.
	 */
	private OffsetDateTime validityTimestamp;
	/**
	 * Returned as validTo after the same time zone conversion; null stays null.
	 */
	private OffsetDateTime expirationTimestamp;
	
	/**
	 * Boxed so that a value missing from the response stays null instead of false; execute
	 * forwards it unchanged as valid.
	 */
	private Boolean passValid;
	private Integer numOfAuthorized;
	/**
	 * Kept as a string, matching the request body, which sends the bay number in decimal text.
	 */
	private String numParkingBay;
	/**
	 * Boxed for the same reason as passValid; forwarded unchanged as available.
	 */
	private Boolean available;
	/**
	 * Fare name that execute compares, by exact and case-sensitive equality, with the PDM's tariff
	 * names to derive tariffIndex; null yields a null index.
	 */
	private String parkingFare;
	/**
	 * Forwarded under the errorCode key, where a failed call puts SERVICE_ERROR instead.
	 */
	private String errorType;

	public String getIdUser() {
		return idUser;
	}
	public void setIdUser(String idUser) {
		this.idUser = idUser;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public String getIdZone() {
		return idZone;
	}
	public void setIdZone(String idZone) {
		this.idZone = idZone;
	}
	public OffsetDateTime getValidityTimestamp() {
		return validityTimestamp;
	}
	public void setValidityTimestamp(OffsetDateTime validityTimestamp) {
		this.validityTimestamp = validityTimestamp;
	}
	public OffsetDateTime getExpirationTimestamp() {
		return expirationTimestamp;
	}
	public void setExpirationTimestamp(OffsetDateTime expirationTimestamp) {
		this.expirationTimestamp = expirationTimestamp;
	}
	public Boolean getPassValid() {
		return passValid;
	}
	public void setPassValid(Boolean passValid) {
		this.passValid = passValid;
	}
	public Integer getNumOfAuthorized() {
		return numOfAuthorized;
	}
	public void setNumOfAuthorized(Integer numOfAuthorized) {
		this.numOfAuthorized = numOfAuthorized;
	}
	public String getNumParkingBay() {
		return numParkingBay;
	}
	public void setNumParkingBay(String numParkingBay) {
		this.numParkingBay = numParkingBay;
	}
	public Boolean getAvailable() {
		return available;
	}
	public void setAvailable(Boolean available) {
		this.available = available;
	}
	public String getParkingFare() {
		return parkingFare;
	}
	public void setParkingFare(String parkingFare) {
		this.parkingFare = parkingFare;
	}
	public String getErrorType() {
		return errorType;
	}
	public void setErrorType(String errorType) {
		this.errorType = errorType;
	}

	@Override
	public String toString() {
		return "ParkingPass ["
				+ "idUser=" + idUser 
				+ ", category=" + category
				+ ", idZone=" + idZone 
				+ ", validityTimestamp=" + validityTimestamp + ", expirationTimestamp="
				+ expirationTimestamp + ", passValid=" + passValid + ", numOfAuthorized=" + numOfAuthorized
				+ ", numParkingBay=" + numParkingBay + ", available=" + available + ", parkingFare=" + parkingFare
				+ ", errorType=" + errorType + "]";
	}
}
