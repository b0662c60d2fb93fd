/*
 * Confirms a payment through the SOAP gateway as a real-time request. It reads the payment id and
 * receipt format from the local "pago" object and checks that the area's configuration is enabled.
 * It then returns the service's raw output under "pago".
 */
package de.melnoto.pcon.features.partners.pagopa;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.model.Area;

import it.brirador.preprod.RaConfirmInput;
import it.brirador.preprod.RaConfirmOutput;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/*
 * RTRs related to PagoPa.
 */
@Component
class PagoPaRaConfirmRtr implements RealTimeRequest {
    private static final Logger log = LoggerFactory.getLogger(PagoPaRaConfirmRtr.class);

    private final PagoPaWsGateway pagoPaClient;
    private final PagoPaConfigService configService;

    public PagoPaRaConfirmRtr(PagoPaWsGateway pagoPaClient, PagoPaConfigService configService) {
        this.pagoPaClient = pagoPaClient;
        this.configService = configService;
    }

    @Override
    public int getId() {
        return 67;
    }

    @Override
    public String getDescription() {
        return "PagoPA RA_Confirm";
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
        PagoPaRaConfirmRequestPdmDto pdmReq = ctx.getLocalObject("pago", PagoPaRaConfirmRequestPdmDto.class);
        Area area = ctx.global().getPdm().getZone().getArea();
        log.info("{}: {}.", getDescription(), pdmReq);

        // Here the configuration only gates the call; endpoint and credentials come from the
        // shared gateway bean, not from the area.
        PagoPaConfigDto config = configService.fetchConfig(area);
        if (!config.enabled()) {
            // A disabled partner answers with ERC 1, and no SOAP call is made.
            return Map.of("ERC", 1, "ERM", "PagoPa partner is disabled.");
        }

        // Inputs come from the gateway's ObjectFactory, so they match the JAXB classes it
        // marshals.
        RaConfirmInput raConfirmInput = pagoPaClient.createRaConfirmInput();
        raConfirmInput.setPaymentID(pdmReq.paymentID());
        raConfirmInput.setReceiptFormat(pdmReq.receiptFormat());
        raConfirmInput.setTotemID("1110027"); // TODO find a better way to pass the totem id (for now: static)

        RaConfirmOutput pagoPaResponse = pagoPaClient.raConfirm(raConfirmInput);

        // The JAXB output object is returned as is, with no ERC entry.
        return Map.of("pago", pagoPaResponse);
    }

}
