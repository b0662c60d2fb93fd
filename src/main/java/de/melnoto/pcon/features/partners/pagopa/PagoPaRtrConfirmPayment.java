/*
 * Handles the PagoPa confirm real-time request. It takes the terminal's confirm data stored under
 * "pago", loads the area's credentials through PagoPaService, and posts the body to
 * payments/{paymentId}/confirm with basic auth. The status and JSON body go back to the terminal,
 * with the receipt field stripped first.
 */
package de.melnoto.pcon.features.partners.pagopa;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.model.Area;

import java.net.URI;
import java.util.Map;
import java.util.Objects;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

import tools.jackson.databind.node.ObjectNode;

@Component
class PagoPaRtrConfirmPayment implements RealTimeRequest {

    private final PagoPaService pagoService;

    PagoPaRtrConfirmPayment(PagoPaService pagoService) {
        this.pagoService = pagoService;
    }

    @Override
    public RealTimeRequestId req() {
        return RealTimeRequestId.PAGO_PA_CONFIRM;
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
        PagoPaPaymentConfirmRequestPdmDto pdmReq = ctx.getLocalObject("pago",
                PagoPaPaymentConfirmRequestPdmDto.class);
        Area area = ctx.global().getPdm().getZone().getArea();
        PagoPaConfigDto config = pagoService.fetchConfigRtr(area);

        URI uri = UriComponentsBuilder.fromUri(pagoService.urlPrefix())
                .pathSegment("payments", pdmReq.paymentId(), "confirm")
                .build()
                .toUri();
        ResponseEntity<ObjectNode> rsp = pagoService.restClient()
                .post().uri(uri)
                .contentType(MediaType.APPLICATION_JSON)
                .headers(h -> h.setBasicAuth(config.apiUser(), config.apiPassword()))
                .body(pdmReq.toPago())
                .retrieve()
                .toEntity(ObjectNode.class);
        // A response without a body fails here with NullPointerException. The body is then edited
        // in place, and createResponseForPdm reads the same object, so the removed receiptBase64
        // field never reaches the terminal; the receipt is served in slices by PagoPaRtrReceipt.
        var body = Objects.requireNonNull(rsp.getBody());
        body.remove("receiptBase64");
        return pagoService.createResponseForPdm(rsp);
    }

}
