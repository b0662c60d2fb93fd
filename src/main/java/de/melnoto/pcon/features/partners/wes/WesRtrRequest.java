/*
 * Answers the WES_OFFER real-time request by checking a user's parking pass with the WES backend.
 * execute reads the WSB and PAN locals, loads the WES configuration of the PDM's area, and calls
 * verifyUserPass, which posts them as JSON to the configured base URL. The pass is mapped into a
 * nested map stored under the key WES. Its times are converted to the area's time zone, and its
 * fare name is resolved to a 1-based PDM tariff index. A failed call leaves only an errorCode of
 * SERVICE_ERROR.
 */
package de.melnoto.pcon.features.partners.wes;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.TariffInfo;
import de.melnoto.pcontrol.utils.DateTimeUtils;

import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.map.HashedMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Component
class WesRtrRequest implements RealTimeRequest {
    private static final Logger log = LoggerFactory.getLogger(WesRtrRequest.class);
    
    /**
     * A single key carries both the backend's error type and the local SERVICE_ERROR marker, so a
     * consumer checks one place for either case.
     */
    private static final String MNEM_ERROR_CODE = "errorCode";
    
    // dependencies
    private final RestTemplate restTemplate;
    private final WesConfigService configService;
    
    /**
     * Constructor.
     * @param restTemplate REST template
     * @param configService Configuration service
     */
    public WesRtrRequest(
        @Qualifier("rt3rdPartyApi") RestTemplate restTemplate,
        WesConfigService configService
    ) {
        this.restTemplate = restTemplate;
        this.configService = configService;
    }


    @Override
    public RealTimeRequestId req() {
        return RealTimeRequestId.WES_OFFER;
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
        HashedMap<String, Object> result = new HashedMap<>();
        Pdm pdm = ctx.global().getPdm();
        // WSB is sent to WES as the user id and PAN as the parking bay number.
        String wsb = ctx.getLocalString("WSB");
        int pan = ctx.getLocalInteger("PAN");
                
        // fetch configuration
        WesConfigDto config = configService.fetchConfigRtr(pdm.getZone().getArea());
        
        // query WES parking pass and return result
        Map<String, Object> pdmPass = new HashMap<>();
        // Only WesException is handled here; other exceptions, such as ZoneId.of rejecting an
        // unknown time zone name, propagate to the caller.
        try {
            WesParkingPass pass = verifyUserPass(wsb, pan, config);
            // The zone comes from the PDM's area, so the returned times are wall-clock times of
            // that area.
            ZoneId timeZoneId = ZoneId.of(pdm.getZone().getArea().getTimeZoneName());
            
            // validity and expiration timestamps
            if (pass.getValidityTimestamp() != null) {
                pdmPass.put("validFrom", DateTimeUtils.toLocalDateTime(
                        pass.getValidityTimestamp(),
                        timeZoneId));
            } else {
                // A missing timestamp is stored as an explicit null entry, so the validFrom key is
                // present on success; HashMap accepts null values.
                pdmPass.put("validFrom", null);
            }
            if (pass.getExpirationTimestamp() != null) {
                pdmPass.put("validTo", DateTimeUtils.toLocalDateTime(
                        pass.getExpirationTimestamp(),
                        timeZoneId));
            } else {
                pdmPass.put("validTo", null);
            }
            
            // verified information
            pdmPass.put("valid", pass.getPassValid());
            pdmPass.put("available", pass.getAvailable());
            // The backend's error type may be null on success; it shares this key with the
            // SERVICE_ERROR failure marker.
            pdmPass.put(MNEM_ERROR_CODE, pass.getErrorType());
            
            // tariff info; index is 1-based, 0 when the tariff is not found
            pdmPass.put("tariffName", pass.getParkingFare());
            if (pass.getParkingFare() != null) {
                // Linear search by exact name. For example, fare B with tariffs A, B and C stops
                // at i = 1 and stores 2. A fare that matches no tariff leaves -1 and stores 0.
                int tariffIndex = -1;
                int i = 0;
                for (TariffInfo ti : pdm.getTariffInfos()) {
                    if (ti.getName().equals(pass.getParkingFare())) {
                        tariffIndex = i;
                        break;
                    }
                    i++;
                }
                pdmPass.put("tariffIndex", tariffIndex + 1);
            } else {
                pdmPass.put("tariffIndex", null);
            }
        } catch (WesException e) {
            // verifyUserPass is the first call in the try block, so on failure no validFrom, valid
            // or tariff keys have been written.
            pdmPass.put(MNEM_ERROR_CODE, "SERVICE_ERROR");
        }
        // The WES entry is always present, whether or not the call succeeded.
        result.put("WES", pdmPass);
        
        return result;
    }

    
    
    /**
     * Posts {idUser, numParkingBay} as JSON straight to the configured base URL. Any REST client
     * failure (error status, timeout, refused connection) is turned into WesException.
     */
    public WesParkingPass verifyUserPass(String userId, int placeNumber, WesConfigDto config) throws WesException {
        // Define headers application/json
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));

        // Define body with userId and placeNumber
        HttpEntity<WesValidateParkingPassReqBody> postEntity = new HttpEntity<>(
            new WesValidateParkingPassReqBody(
                userId, placeNumber),
                headers);
        
        try {
            // The base URL is used as the full endpoint with no path appended; the controller
            // removes a trailing slash before saving it.
            ResponseEntity<WesParkingPass> response = restTemplate.postForEntity(config.baseUrl(), postEntity, WesParkingPass.class);
            return response.getBody();
        } catch (RestClientException e) {
            // The cause is only logged here, because the thrown WesException carries no message
            // and no cause.
            log.error("Request to WES failed.", e);
            throw new WesException();
        }

    }

}
