/*
 * Handles the OneCard logout real-time request. It loads the OneCard configuration for the area of
 * the requesting PDM, reads the session ID from the request's local data and asks the API service
 * to end that session. It answers with the success flag, or with an error map when the REST call
 * or the OneCard API fails.
 */
package de.melnoto.pcon.features.partners.touchnet;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.Pdm;

import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;

/**
 * OneCard RTR to log out a session.
 * <p>
 * Input data:
 * <ul>
 * <li><code>sessionId</code> as {@link String}</li>
 * </ul>
 * <p>
 * Result data on success:
 * <ul>
 * <li><code>success</code> as {@link Boolean}</li>
 * </ul>
 */
@Component
class OneCardRtrLogout implements RealTimeRequest {

  private final OneCardConfigService configService;
  private final OneCardApiService apiService;

  public OneCardRtrLogout(OneCardConfigService configService,
      OneCardApiService apiService) {
    this.configService = configService;
    this.apiService = apiService;
  }

  @Override
  public RealTimeRequestId req() {
    return RealTimeRequestId.ONE_CARD_LOGOUT;
  }

  @Override
  public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
    Area area = ctx.global().getPdm().getZone().getArea();
    configService.fetchConfigRtr(area);

    String sessionId = ctx.getLocalString("sessionId");

    Pdm pdm = ctx.findPdmEntity();
    try {
      OneCardLogutResponse apiResponse = apiService.logout(pdm, sessionId);
      return Map.of("success", apiResponse.isSuccess());

    } catch (RestClientException e) {
      // Transport failures become error code 3, carrying the message of the deepest cause rather
      // than the message of Spring's wrapping exception.
      return Map.of(//
          "ERC", 3,
          "ERM", e.getMostSpecificCause().getMessage());

    } catch (OneCardException e) {
      return e.toPdmMnemonicMap();
    }
  }
}
