/*
 * Sale-confirmation payload. addPdm returns a new record with the given Pdm's number and name
 * filled in and leaves the receiver unchanged.
 */
package de.melnoto.pcon.features.partners.rao;

import de.melnoto.pcon.model.Pdm;

record RaoPdmConfirmSaleRequest(String transactionId,
								String billNumber,
								String paymentMode,
								Integer pdmNumber,
								String pdmName) {

	public RaoPdmConfirmSaleRequest addPdm(Pdm pdm) {
		return new RaoPdmConfirmSaleRequest(transactionId(), billNumber(), paymentMode(),
				pdm.getNumber(), pdm.getName());
	}
}
