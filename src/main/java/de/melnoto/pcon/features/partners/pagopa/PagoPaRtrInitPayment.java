/*
 * Handles the PagoPa init real-time request. It reads the terminal's init data stored under "pago"
 * and rescales the debit amount from the context's monetary scale to hundredths. It then posts the
 * rebuilt request to payments/init, using the area's credentials as basic auth. The partner's
 * status and JSON body go back to the terminal through PagoPaService.createResponseForPdm.
 */
package de.melnoto.pcon.features.partners.pagopa;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.model.Area;

import java.math.BigDecimal;
import java.net.URI;
import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

import tools.jackson.databind.node.ObjectNode;

@Component
class PagoPaRtrInitPayment implements RealTimeRequest {

    private final PagoPaService pagoService;

    PagoPaRtrInitPayment(PagoPaService pagoService) {
        this.pagoService = pagoService;
    }

    @Override
    public RealTimeRequestId req() {
        return RealTimeRequestId.PAGO_PA_INIT;
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
        PagoPaPaymentInitRequestDto pdmReq = ctx.getLocalObject("pago",
                PagoPaPaymentInitRequestDto.class);
        Area area = ctx.global().getPdm().getZone().getArea();

        PagoPaConfigDto config = pagoService.fetchConfigRtr(area);

        // Exponent that turns amounts at the context's monetary scale into hundredths. Scale 3
        // gives -1, so 1505 becomes 150.5, which longValue truncates to 150; scale 0 gives 2, so
        // 15 becomes 1500; scale 2 leaves the amount as is.
        int scale = 2 - ctx.getMonetaryScale();
        long debitAmount = BigDecimal.valueOf(pdmReq.debitAmount())
                .scaleByPowerOfTen(scale)
                .longValue();

        // Only debitAmount changes; terminal code, nav code and domain id pass through as
        // received.
        PagoPaPaymentInitRequestDto scaledPdmReq = new PagoPaPaymentInitRequestDto(pdmReq.terminalCode(),
                pdmReq.navCode(),
                debitAmount,
                pdmReq.pagoPaDomainId());

        URI uri = UriComponentsBuilder.fromUri(pagoService.urlPrefix())
                .pathSegment("payments", "init")
                .build()
                .toUri();
        ResponseEntity<ObjectNode> rsp = pagoService.restClient()
                .post().uri(uri)
                .contentType(MediaType.APPLICATION_JSON)
                .headers(h -> h.setBasicAuth(config.apiUser(), config.apiPassword()))
                .body(scaledPdmReq)
                .retrieve()
                .toEntity(ObjectNode.class);

        return pagoService.createResponseForPdm(rsp);
    }

}
