/*
 * Handles the PagoPa receipt real-time request by fetching a payment's receipt and returning one
 * slice of its base64 text, which lets a terminal fetch a long receipt in several requests by
 * offset. It reads the paymentId, format and optional offset and length stored under "pago", then
 * fetches payments/{paymentId}/receipt/{format} with the area's credentials. The slice is wrapped
 * with its position and the full length, under the partner's status code.
 */
package de.melnoto.pcon.features.partners.pagopa;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.model.Area;

import java.net.URI;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ObjectNode;

@Component
class PagoPaRtrReceipt implements RealTimeRequest {

    private final PagoPaService pagoService;
    private final ObjectMapper om;

    PagoPaRtrReceipt(PagoPaService pagoService, ObjectMapper om) {
        this.pagoService = pagoService;
        this.om = om;
    }

    @Override
    public RealTimeRequestId req() {
        return RealTimeRequestId.PAGO_PA_PAYMENT_RECEIPT;
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
        PagoPaPaymentReceiptRequestPdmDto pdmReq = ctx.getLocalObject("pago",
                PagoPaPaymentReceiptRequestPdmDto.class);
        Area area = ctx.global().getPdm().getZone().getArea();
        PagoPaConfigDto config = pagoService.fetchConfigRtr(area);

        URI uri = UriComponentsBuilder.fromUri(pagoService.urlPrefix())
                .pathSegment("payments", pdmReq.paymentId(), "receipt", pdmReq.format())
                .encode()
                .build()
                .toUri();
        ResponseEntity<ObjectNode> rsp = pagoService.restClient()
                .get().uri(uri)
                .headers(h -> h.setBasicAuth(config.apiUser(), config.apiPassword()))
                .retrieve()
                .toEntity(ObjectNode.class);

        var body = Objects.requireNonNull(rsp.getBody());
        // A missing receiptBase64 field yields an empty string, which gives an empty part and a
        // totalLength of 0.
        String receiptBase64 = body.path("receiptBase64").asString("");
        int ticPartStart = pdmReq.offset() != null ? pdmReq.offset() : 0;
        int ticPartLenght = pdmReq.length() != null ? pdmReq.length() : 100000;
        int ticPartEnd = ticPartStart + ticPartLenght;
        // StringUtils.substring clamps an end past the string: with a 250-character receipt,
        // offset 200 and length 100 return characters 200 to 249, and an offset at or beyond the
        // end returns an empty string.
        String receiptPart = StringUtils.substring(receiptBase64, ticPartStart, ticPartEnd);

        ObjectNode resJsonObj = om.createObjectNode();
        resJsonObj.put("receiptPart", receiptPart);
        resJsonObj.put("partOffset", ticPartStart);
        // partLength echoes the requested or default length, not the length of receiptPart, which
        // can be shorter on the last slice.
        resJsonObj.put("partLength", ticPartLenght);
        resJsonObj.put("totalLength", receiptBase64.length());

        var resPojo = om.treeToValue(resJsonObj, ObjectNode.class);
        ResponseEntity<ObjectNode> resEntity = ResponseEntity
                .status(rsp.getStatusCode())
                .body(resPojo);

        return pagoService.createResponseForPdm(resEntity);
    }

}
