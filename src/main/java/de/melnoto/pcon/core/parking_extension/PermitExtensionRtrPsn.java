/*
 * Answers the real-time request for extendable permits by psn, taking the value from the context's
 * local "PAN" entry. It resolves the area from the requesting PDM and fetches the permits newest
 * first. It then rescales amounts and strips emojis in the same way as the license-plate request,
 * and returns the permits under "TIC".
 */
package de.melnoto.pcon.core.parking_extension;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;

import java.util.Map;

import net.fellbaum.jemoji.EmojiManager;

import org.springframework.stereotype.Component;

@Component
class PermitExtensionRtrPsn implements RealTimeRequest {

	private final ParkingExtensionService parkingExtensionService;
	
	PermitExtensionRtrPsn(ParkingExtensionService parkingExtensionService) {
		this.parkingExtensionService = parkingExtensionService;
	}
	
	@Override
	public RealTimeRequestId req() {
		return RealTimeRequestId.RTB_EXTENSIBLE_PARKING_PERMITS_LITS_PSN;
	}

	@SuppressWarnings("removal")
	@Override
	public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
		// The local "PAN" value is passed to the service as the psn key.
		int pan = ctx.getLocalInteger("PAN");
		var areaNr = ctx.global().getPdm().getZone().getArea().getId();
		var extendiblePermits = parkingExtensionService.findExtendablePermitsByPsn(pan, areaNr);

		extendiblePermits.forEach(ep -> {
			// These amount and name transformations match the license-plate request, so both
			// responses use the same format; change them together.
			ep.setPrice(ep.getPrice().scaleByPowerOfTen(ctx.getMonetaryScale()));
			ep.setPenaltyFee(ep.getPenaltyFee().scaleByPowerOfTen(ctx.getMonetaryScale()));
			ep.setSellingPdmName(EmojiManager.removeAllEmojis(ep.getSellingPdmName()));
		});

		return Map.of("TIC", extendiblePermits);
	}

}
