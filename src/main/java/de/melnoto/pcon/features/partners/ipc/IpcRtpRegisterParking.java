/*
 * Handles the IPC payment-register real-time request by forwarding a terminal's parking
 * registration to the partner's HTTP API. It reads the terminal entity and the request object
 * stored under "ipc" from the execution context, and looks up the area's IPC config through
 * IpcService. It then maps the terminal's zone to the partner zone id, converts the times to UTC
 * and the price to a decimal, and posts JSON with a bearer token built from the configured
 * password. The partner's status code and JSON body come back as a map.
 */
package de.melnoto.pcon.features.partners.ipc;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;
import org.springframework.web.util.UriComponentsBuilder;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ObjectNode;

@Component
class IpcRtpRegisterParking implements RealTimeRequest {

    private final IpcService configService;
    private final RestClient restClient;
    private final ObjectMapper objectMapper;

    IpcRtpRegisterParking(IpcService configService,
            @Qualifier("wc3rdPartyApi") RestClient restClient,
            ObjectMapper objectMapper) {
        this.configService = configService;
        this.restClient = restClient;
        this.objectMapper = objectMapper;
    }

    @Override
    public RealTimeRequestId req() {
        return RealTimeRequestId.IPC_PAYMENT_REGISTER;
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
        var pdm = ctx.findPdmEntity();
        var config = configService.fetchConfigRtr(pdm.getZone().getArea());
        var pdmRequest = ctx.getLocalObject("ipc", IpcRegisterRequestPdm.class);

        // Area id padded to three digits, then terminal number padded to five; area 7 and terminal
        // 42 give "00700042". Wider values are not truncated.
        var terminalId = String.format("%03d%05d",
                pdm.getZone().getArea().getId(),
                pdm.getNumber());

        // The terminal's zone must appear in the config's zone list by its id; otherwise the
        // request fails with NoSuchElementException before any HTTP call is made.
        var zone = config.zones().stream()
                .filter(z -> Objects.equals(z.rtbId(), pdm.getZone().getId()))
                .findAny()
                .orElseThrow(() -> new NoSuchElementException(
                        "RTB zone " + pdm.getZone().getId()
                                + " is not available in the configuration."));

        var pdmTimeZone = ZoneId.of(pdm.getZone().getArea().getTimeZoneName());
        // Start and end are local times in the area's time zone and are converted to the same
        // instant in UTC; 10:00 in a UTC+2 zone becomes 08:00Z.
        var startTime = pdmRequest.start().atZone(pdmTimeZone)
                .toOffsetDateTime()
                .atZoneSameInstant(ZoneOffset.UTC);
        var endTime = pdmRequest.end().atZone(pdmTimeZone)
                .toOffsetDateTime()
                .atZoneSameInstant(ZoneOffset.UTC);
        // The integer price is shifted by the context's monetary scale; 250 with scale 2 becomes
        // 2.50.
        var price = new BigDecimal(pdmRequest.price())
                .scaleByPowerOfTen(-ctx.getMonetaryScale());

        var req = objectMapper.createObjectNode();
        req.put("RequestId", pdmRequest.requestId());
        req.put("TerminalId", terminalId);
        req.put("Zone", zone.parId());
        req.putPOJO("TicketTime", startTime);
        req.putPOJO("TicketExpiration", endTime);
        req.put("TicketNumber", pdmRequest.ticketNumber());
        req.put("TicketPrice", price);
        // RegistrationNumber is sent only when a plate is present; otherwise the key is left out
        // of the JSON.
        pdmRequest.lpn().ifPresent(l -> req.put("RegistrationNumber", l));

        var response = restClient.post().uri(
                builder -> UriComponentsBuilder.fromUriString(config.baseUrl())
                        .pathSegment("api", "hectronic-data", "transaction-s")
                        .build()
                        .toUri())
                .contentType(MediaType.APPLICATION_JSON)
                .header("Authorization", "Bearer " + config.password())
                .body(req)
                .retrieve()
                .toEntity(ObjectNode.class);

        // A response without a body is handed back with a null "body" entry.
        var result = new HashMap<String, Object>();
        result.put("httpStatus", response.getStatusCode().value());
        result.put("body", response.getBody());
        return result;
    }

}
