/*
 * Starts a payment through a gateway built per request from the area's configuration, so each area
 * uses its own endpoint and credentials. It fills the input from the local "pago" object, the
 * configured payer data and a totem id. It then returns the raw RA_Init output under "pago".
 */
package de.melnoto.pcon.features.partners.pagopa;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.model.Area;

import it.brirador.preprod.RaInitInput;
import it.brirador.preprod.RaInitOutput;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/*
 * RTRs related to PagoPa.
 */
@Component
class PagoPaRaInitRtr implements RealTimeRequest {
    private static final Logger log = LoggerFactory.getLogger(PagoPaRaInitRtr.class);

    private final PagoPaWsGatewayFagory pagoPaGwFactory;
    private final PagoPaConfigService configService;

    public PagoPaRaInitRtr(PagoPaWsGatewayFagory pagoPaGwFactory, PagoPaConfigService configService) {
        this.pagoPaGwFactory = pagoPaGwFactory;
        this.configService = configService;
    }

    @Override
    public int getId() {
        return 66;
    }

    @Override
    public String getDescription() {
        return "PagoPA RA_Init";
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
        PagoPaRaInitRequestPdmDto pdmReq = ctx.getLocalObject("pago", PagoPaRaInitRequestPdmDto.class);
        Area area = ctx.global().getPdm().getZone().getArea();
        log.info("{}: {}.", getDescription(), pdmReq);

        PagoPaConfigDto config = configService.fetchConfig(area);
        if (!config.enabled()) {
            return Map.of("ERC", 1, "ERM", "PagoPa partner is disabled.");
        }

        // A new gateway is created on every call from the configured API URL, user and password.
        var pagPaClient = pagoPaGwFactory.createPagoPaGateway(config.apiUrl(), config.apiUser(), config.apiPassword());

        RaInitInput raInitInput = pagPaClient.createRaInitInput();
        raInitInput.setDebitAmount(pdmReq.debitAmount());
        raInitInput.setNavCode(pdmReq.navCode());
        raInitInput.setPagopaDomainID(pdmReq.pagopaDomainID());
        // Payer e-mail and names come from the area configuration, not from the request, so every
        // payment of an area carries the same payer.
        raInitInput.setPayerEMail(config.payerEmail());
        raInitInput.setPayerFirstName(config.payerFirstName());
        raInitInput.setPayerLastName(config.payerLastName());
        raInitInput.setPaymentMode(3);
        // Totem id: area prefix followed by the five-digit pdm id
        String totemId = String.format("%d%05d", config.totemPrefix(), ctx.global().getPdm().getId());
        raInitInput.setTotemID(totemId);

        RaInitOutput pagoPaResponse = pagPaClient.raInit(raInitInput);

        return Map.of("pago", pagoPaResponse);
    }

}
