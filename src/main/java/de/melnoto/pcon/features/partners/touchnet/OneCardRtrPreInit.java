/*
 * Handles the OneCard pre-init real-time request, which opens a transaction on the OneCard side
 * before a vend money or inquiry. It loads the configuration for the requesting PDM's area and
 * sends the session ID to the API service. It returns the new OneCard transaction ID under the key
 * that the pre-cancel and transaction-result requests read back. REST failures become error code
 * 3, and OneCard API errors are mapped by the exception.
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
 * OneCard RTR to prepare a vend money or vend money inquiry transaction.
 * <p>
 * Input data:
 * <ul>
 * <li><code>sessionId</code> as {@link String}</li>
 * </ul>
 * <p>
 * Result data on success:
 * <ul>
 * <li><code>oneCardTransId</code> as {@link String}</li>
 * </ul>
 */
@Component
class OneCardRtrPreInit implements RealTimeRequest {

  private final OneCardConfigService configService;
  private final OneCardApiService apiService;

  public OneCardRtrPreInit(OneCardConfigService configService,
      OneCardApiService apiService) {
    this.configService = configService;
    this.apiService = apiService;
  }

  @Override
  public RealTimeRequestId req() {
    return RealTimeRequestId.ONE_CARD_PRE_INIT;
  }

  @Override
  public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
    Area area = ctx.global().getPdm().getZone().getArea();
    configService.fetchConfigRtr(area);

    String sessionId = ctx.getLocalString("sessionId");

    Pdm pdm = ctx.findPdmEntity();
    try {
      OneCardPreInitResponse apiResponse = apiService.transPreInit(pdm, sessionId);

      // Map.of does not accept null values, so this step needs the response to carry a transaction
      // ID.
      return Map.of("oneCardTransId", apiResponse.getOneCardTransId());

    } catch (RestClientException e) {
      return Map.of(//
          "ERC", 3,
          "ERM", e.getMostSpecificCause().getMessage());

    } catch (OneCardException e) {
      return e.toPdmMnemonicMap();
    }
  }
}
