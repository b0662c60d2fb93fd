package de.melnoto.pcontrol.ui.model;

/**
 * Ticket totals for one PDM.
 */
public class PdmTicketModel {

	private long amountParkingTickets;
	private long amountClearingTickets;

	public PdmTicketModel() {
		// Both totals start at zero, so an unset model reads as no tickets.
		amountParkingTickets = 0l;
		amountClearingTickets = 0l;
	}

	/**
	 * @return the amountParkingTickets
	 */
	public long getAmountParkingTickets() {
		return amountParkingTickets;
	}

	/**
	 * @return the amountClearingTickets
	 */
	public long getAmountClearingTickets() {
		return amountClearingTickets;
	}

	/**
	 * @param amountParkingTickets the amountParkingTickets to set
	 */
	public void setAmountParkingTickets(long amountParkingTickets) {
		this.amountParkingTickets = amountParkingTickets;
	}

	/**
	 * @param amountClearingTickets the amountClearingTickets to set
	 */
	public void setAmountClearingTickets(long amountClearingTickets) {
		this.amountClearingTickets = amountClearingTickets;
	}

}
