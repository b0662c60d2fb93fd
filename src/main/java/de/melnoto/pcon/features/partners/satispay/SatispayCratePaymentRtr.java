/*
 * Handles the SATISPAY_PAYMENT_CREATE real-time request by turning the request's local values into
 * the arguments of SatispayService.createPayment and returning its map. The amount is an integer
 * scaled by getDpa() of the global context, the currency comes from getWkz, and the park start and
 * end are read in the time zone of the PDM's area.
 */
package de.melnoto.pcon.features.partners.satispay;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.model.Pdm;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Map;

import org.jspecify.annotations.NullMarked;
import org.springframework.stereotype.Component;

@NullMarked
@Component
class SatispayCratePaymentRtr implements RealTimeRequest {
    private final SatispayService satispayService;

    public SatispayCratePaymentRtr(SatispayService satispayService) {
        this.satispayService = satispayService;
    }

    @Override
    public RealTimeRequestId req() {
        return RealTimeRequestId.SATISPAY_PAYMENT_CREATE;
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
        Pdm pdm = ctx.findPdmEntity();
        // The zone name comes from the area owning the PDM's zone; an unknown name makes ZoneId.of
        // throw.
        ZoneId pdmTimeZone = ZoneId.of(pdm.getZone().getArea().getTimeZoneName());

        // valueOf(unscaled, scale) treats the integer as unscaled digits: amount 1250 with
        // getDpa() 2 gives 12.50, and with 0 gives 1250.
        BigDecimal amount = BigDecimal.valueOf(ctx.getLocalInteger("amount"), ctx.global().getDpa().intValue());
        String currency = ctx.global().getWkz();

        String idempotencyKey = ctx.getLocalString("idempotencyKey");

        // Park times are sent as local date-times in the time zone of the PDM's area.
        OffsetDateTime parkStart =
                LocalDateTime.parse(ctx.getLocalString("parkStart"))
                        .atZone(pdmTimeZone)
                        .toOffsetDateTime();

        // LocalDateTime.parse expects ISO local date-time text; atZone picks the earlier offset in
        // an autumn overlap and shifts times in a spring gap forward, so 02:30 in a one-hour gap
        // becomes 03:30.
        OffsetDateTime parkEnd =
                LocalDateTime.parse(ctx.getLocalString("parkEnd"))
                        .atZone(pdmTimeZone)
                        .toOffsetDateTime();

        return satispayService.createPayment(pdm, amount, currency, idempotencyKey, parkStart, parkEnd);
    }
}
