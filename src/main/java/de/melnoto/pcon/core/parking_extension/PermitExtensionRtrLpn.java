/*
 * Answers the real-time request for extendable permits by license plate. It reads the plate from
 * the request context and the area from the requesting PDM, then fetches the permits newest first.
 * It scales the price and penalty fee by the context's monetary scale and strips emojis from each
 * PDM name. The permits are returned under the key "TIC".
 */
package de.melnoto.pcon.core.parking_extension;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;

import java.util.Map;

import net.fellbaum.jemoji.EmojiManager;

import org.springframework.stereotype.Component;

@Component
class PermitExtensionRtrLpn implements RealTimeRequest {

	private final ParkingExtensionService parkingExtensionService;
	
	PermitExtensionRtrLpn(ParkingExtensionService parkingExtensionService) {
		this.parkingExtensionService = parkingExtensionService;
	}
	
	@Override
	public RealTimeRequestId req() {
		return RealTimeRequestId.RTB_EXTENSIBLE_PARKING_PERMITS_LITS_LPN;
	}

	@SuppressWarnings("removal")
	@Override
	public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
		var lcn = ctx.getLicensePlate();
		var areaNr = ctx.global().getPdm().getZone().getArea().getId();
		var extendiblePermits = parkingExtensionService.findExtendablePermitsByLpn(lcn, areaNr);

		extendiblePermits.forEach(ep -> {
			// scaleByPowerOfTen shifts the decimal point, e.g. price 2.5 with scale 2 becomes
			// numerically 250. The permit objects are changed in place.
			ep.setPrice(ep.getPrice().scaleByPowerOfTen(ctx.getMonetaryScale()));
			ep.setPenaltyFee(ep.getPenaltyFee().scaleByPowerOfTen(ctx.getMonetaryScale()));
			ep.setSellingPdmName(EmojiManager.removeAllEmojis(ep.getSellingPdmName()));
		});

		// The map is immutable, but the list inside holds the modified permit objects.
		return Map.of("TIC", extendiblePermits);
	}

}
