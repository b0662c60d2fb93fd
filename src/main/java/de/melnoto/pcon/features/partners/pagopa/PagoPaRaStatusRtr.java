/*
 * Queries a payment's status through the shared SOAP gateway as a real-time request. It reads the
 * payment id from the local "pago" object and returns ERC 1 when the area's configuration is
 * disabled. Otherwise it returns the raw status output under "pago".
 */
package de.melnoto.pcon.features.partners.pagopa;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.model.Area;

import it.brirador.preprod.RaPaymentStatusInput;
import it.brirador.preprod.RaPaymentStatusOutput;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/*
 * RTRs related to PagoPa.
 */
@Component
class PagoPaRaStatusRtr implements RealTimeRequest {
    private static final Logger log = LoggerFactory.getLogger(PagoPaRaStatusRtr.class);

    private final PagoPaWsGateway pagoPaClient;
    private final PagoPaConfigService configService;

    public PagoPaRaStatusRtr(PagoPaWsGateway pagoPaClient, PagoPaConfigService configService) {
        this.pagoPaClient = pagoPaClient;
        this.configService = configService;
    }

    @Override
    public int getId() {
        return 68;
    }

    @Override
    public String getDescription() {
        return "PagoPA RA_Payment_Status";
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
        PagoPaRaStatusRequestPdmDto pdmReq = ctx.getLocalObject("pago", PagoPaRaStatusRequestPdmDto.class);
        Area area = ctx.global().getPdm().getZone().getArea();
        log.info("{}: {}.", getDescription(), pdmReq);

        // As in PagoPaRaConfirmRtr, the configuration only decides whether the call runs; the
        // endpoint comes from the gateway bean.
        PagoPaConfigDto config = configService.fetchConfig(area);
        if (!config.enabled()) {
            return Map.of("ERC", 1, "ERM", "PagoPa partner is disabled.");
        }

        // The input type picks the gateway overload: passing a RaPaymentStatusInput to raConfirm
        // sends the payment-status operation, not the confirm one.
        RaPaymentStatusInput raConfirmInput = pagoPaClient.createRaPaymentStatusInput();
        raConfirmInput.setPaymentID(pdmReq.paymentID());
        raConfirmInput.setTotemID("1110027"); // TODO find a better way to pass the totem id (for now: static)

        RaPaymentStatusOutput pagoPaResponse = pagoPaClient.raConfirm(raConfirmInput);

        // No ERC entry is added on success.
        return Map.of("pago", pagoPaResponse);
    }

}
