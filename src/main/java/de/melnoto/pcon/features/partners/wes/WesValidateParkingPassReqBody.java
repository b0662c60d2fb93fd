/*
 * Request body for WES pass verification, carrying the user id and the parking bay number.
 */
package de.melnoto.pcon.features.partners.wes;

class WesValidateParkingPassReqBody {

	private String idUser;
	private String numParkingBay;

	public WesValidateParkingPassReqBody(String idUser, int numParkingBay) {
		super();
		this.idUser = idUser;
		// The int is stored as decimal text, so bay 42 is sent as the string 42 rather than as a
		// number.
		this.numParkingBay = Integer.toString(numParkingBay);
	}

	public String getIdUser() {
		return idUser;
	}

	public void setIdUser(String idUser) {
		this.idUser = idUser;
	}

	public String getNumParkingBay() {
		return numParkingBay;
	}

	public void setNumParkingBay(String numParkingBay) {
		this.numParkingBay = numParkingBay;
	}

}
