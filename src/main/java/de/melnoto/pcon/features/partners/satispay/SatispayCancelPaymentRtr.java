/*
 * Handles the SATISPAY_PAYMENT_CANCEL real-time request. It resolves the PDM from the execution
 * context, reads the "paymentId" local string and returns the map from
 * SatispayService.cancelPayment unchanged.
 */
package de.melnoto.pcon.features.partners.satispay;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.model.Pdm;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
class SatispayCancelPaymentRtr implements RealTimeRequest {
    /**
     * Injected through the constructor; the cancellation itself happens inside the service.
     */
    private final SatispayService satispayService;

    public SatispayCancelPaymentRtr(SatispayService satispayService) {
        this.satispayService = satispayService;
    }

    @Override
    public RealTimeRequestId req() {
        return RealTimeRequestId.SATISPAY_PAYMENT_CANCEL;
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
        Pdm pdm = ctx.findPdmEntity();
        String paymentId = ctx.getLocalString("paymentId");

        return satispayService.cancelPayment(pdm, paymentId);
    }
}
