/*
 * Handles the OneCard pre-cancel real-time request, which cancels a transaction prepared by the
 * pre-init request. It loads the OneCard configuration for the requesting PDM's area, reads the
 * session ID and the OneCard transaction ID from the local request data, and passes both to the
 * API service. On success it returns the success flag. REST failures yield error code 3, and
 * OneCard API errors are converted by the exception itself.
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
 * OneCard RTR to cancel a pre-init transaction.
 * <p>
 * Input data:
 * <ul>
 * <li><code>sessionId</code> as {@link String}</li>
 * <li><code>oneCardTransId</code> as {@link String}</li>
 * </ul>
 * <p>
 * Result data on success:
 * <ul>
 * <li><code>success</code> as {@link Boolean}</li>
 * </ul>
 */
@Component
class OneCardRtrPreCancel implements RealTimeRequest {

  private final OneCardConfigService configService;
  private final OneCardApiService apiService;

  public OneCardRtrPreCancel(OneCardConfigService configService,
      OneCardApiService apiService) {
    this.configService = configService;
    this.apiService = apiService;
  }

  @Override
  public RealTimeRequestId req() {
    return RealTimeRequestId.ONE_CARD_PRE_CANCEL;
  }

  @Override
  public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
    Area area = ctx.global().getPdm().getZone().getArea();
    configService.fetchConfigRtr(area);

    String sessionId = ctx.getLocalString("sessionId");
    // Expected to be the ID that the pre-init request returned under the same key.
    String oneCardTransId = ctx.getLocalString("oneCardTransId");

    Pdm pdm = ctx.findPdmEntity();
    try {
      OneCardPreCancelResponse apiResponse = apiService.transPreCancel(pdm, sessionId,
          oneCardTransId);

      return Map.of("success", apiResponse.isSuccess());

    } catch (RestClientException e) {
      return Map.of(//
          "ERC", 3,
          "ERM", e.getMostSpecificCause().getMessage());

    } catch (OneCardException e) {
      return e.toPdmMnemonicMap();
    }
  }
}
