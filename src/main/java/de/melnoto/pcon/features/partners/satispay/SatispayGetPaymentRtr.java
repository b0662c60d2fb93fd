/*
 * Handles the SATISPAY_PAYMENT_GET real-time request. It finds the PDM, reads the required
 * "paymentId" and the optional "responseWaitTime" locals and returns the map produced by
 * SatispayService.getPayment.
 */
package de.melnoto.pcon.features.partners.satispay;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.model.Pdm;

import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
class SatispayGetPaymentRtr implements RealTimeRequest {
    private final SatispayService satispayService;

    /**
     * Constructor for dependency injection that passes required service.
     *
     * @param satispayService satispay service instance
     */
    public SatispayGetPaymentRtr(SatispayService satispayService) {
        this.satispayService = satispayService;
    }

    @Override
    public RealTimeRequestId req() {
        return RealTimeRequestId.SATISPAY_PAYMENT_GET;
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
        Pdm pdm = ctx.findPdmEntity();
        String paymentId = ctx.getLocalString("paymentId");
        // Unlike paymentId, the wait time may be absent and is passed on as an empty Optional
        // rather than a default number.
        Optional<Integer> responseWaitTime = ctx.getLocalIntegerO("responseWaitTime");

        return satispayService.getPayment(pdm, paymentId, responseWaitTime);
    }
}
