/*
 * Opens a OneCard operator session as a real-time request. It reads the terminal ID from the
 * request locals, finds the PDM entity and calls OneCardApiService.login. The session ID is
 * returned under the sessionId mnemonic. A transport failure returns ERC 3 with the cause message,
 * and a OneCard error returns the exception's mnemonic map.
 */
package de.melnoto.pcon.features.partners.touchnet;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;

import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;

/**
 * Acts as facade to OneCard service.
 * 
 * <p>Allocated PDM mnemonics:
 * <ul>
 * <li>sessionId</li>
 * </ul>
 */
@Component
class OneCardRtrLogin implements RealTimeRequest {

  private final OneCardConfigService configService;
  
  private final OneCardApiService apiService;

  public OneCardRtrLogin(OneCardConfigService configService, OneCardApiService apiService) {
    this.configService = configService;
    this.apiService = apiService;
  }

  @Override
  public RealTimeRequestId req() {
    return RealTimeRequestId.ONE_CARD_LOGIN;
  }

  @Override
  public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
    final var area = ctx.global().getPdm().getZone().getArea();
    configService.fetchConfigRtr(area);
    
    // extract request parameters
    final var terminalId = ctx.getLocalString("terminalId");
    
    // find pdm
    final var pdm = ctx.findPdmEntity();

    try {
      final var apiResponse = apiService.login(pdm, terminalId);
      
      // Map.of throws NullPointerException if the reply has no session ID.
      return Map.of("sessionId", apiResponse.getSessionId());
    } catch (RestClientException e) {
      // Connection and HTTP failures map to ERC 3 with the deepest cause's message.
      return Map.of(
        "ERC", 3,
        "ERM", e.getMostSpecificCause().getMessage());
    } catch (OneCardException e) {
      return e.toPdmMnemonicMap();
      
    }
  }
}
