/*
 * Handles the PagoPa payment-status real-time request. It reads the payment id stored under
 * "pago", loads the area's credentials through PagoPaService, and sends a GET to
 * payments/{paymentId}/status under the configured URL prefix with basic auth. The status code and
 * JSON body go back to the terminal through createResponseForPdm.
 */
package de.melnoto.pcon.features.partners.pagopa;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.model.Area;

import java.net.URI;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

import tools.jackson.databind.node.ObjectNode;

@Component
class PagoPaRtrStatus implements RealTimeRequest {

    private final PagoPaService pagoService;

    public PagoPaRtrStatus(PagoPaService pagoService) {
        this.pagoService = pagoService;
    }

    @Override
    public RealTimeRequestId req() {
        return RealTimeRequestId.PAGO_PA_PAYMENT_STATUS;
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
        PagoPaPaymentStatusRequestDto pdmReq = ctx.getLocalObject("pago", PagoPaPaymentStatusRequestDto.class);
        Area area = ctx.global().getPdm().getZone().getArea();
        PagoPaConfigDto config = pagoService.fetchConfigRtr(area);

        // encode() percent-encodes the payment id within its own path segment, so a value holding
        // reserved characters such as a slash stays one segment.
        URI uri = UriComponentsBuilder.fromUri(pagoService.urlPrefix())
                .pathSegment("payments", pdmReq.paymentId(), "status")
                .encode()
                .build()
                .toUri();
        ResponseEntity<ObjectNode> rsp = pagoService.restClient()
                .get().uri(uri)
                .headers(h -> h.setBasicAuth(config.apiUser(), config.apiPassword()))
                .retrieve()
                .toEntity(ObjectNode.class);
        // A response without a body makes createResponseForPdm throw NullPointerException.
        return pagoService.createResponseForPdm(rsp);
    }

}
