/*
 * Runs a OneCard balance inquiry as a real-time request and returns its result as PDM mnemonics.
 * It reads the session, account and optional transaction values from the request locals and
 * converts the bet to money using ctx.global().getDpa() as the scale. It then calls
 * OneCardApiService.queryBalance and scales the returned balance back to an integer. Transport
 * failures become ERC 3 with the cause message, and OneCard errors become the exception's mnemonic
 * map.
 */
package de.melnoto.pcon.features.partners.touchnet;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;

/**
 * Acts as facade to OneCard service.
 * 
 * <p>
 * Allocated PDM mnemonics:
 * <ul>
 * <li>balanceNoCredit</li>
 * <li>oneCardTransId</li>
 * </ul>
 */
@Component
class OneCardRtrInquiryBalance implements RealTimeRequest {

  private final OneCardConfigService configService;

  private final OneCardApiService apiService;

  public OneCardRtrInquiryBalance(OneCardConfigService configService, OneCardApiService apiService) {
    this.configService = configService;
    this.apiService = apiService;
  }

  @Override
  public RealTimeRequestId req() {
    return RealTimeRequestId.ONE_CARD_INQUIRY_BALANCE;
  }

  @Override
  public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
    final var area = ctx.global().getPdm().getZone().getArea();
    configService.fetchConfigRtr(area);

    // extract request parameters
    final String sessionId = ctx.getLocalString("sessionId");
    final Optional<String> oneCardTransId = ctx.getLocalStringO("oneCardTransId");
    final String accountId = ctx.getLocalString("accountId");
    // The local named accountType is held in tranType and passed as the account type argument.
    final String tranType = ctx.getLocalString("accountType");

    // The query's TranType defaults to 12 when the local is absent.
    final Integer queryType = ctx.getLocalIntegerO("tranType")
        .orElse(12);

    final Integer decimalScale = ctx.global()
        .getDpa();
    // The bet is an integer in minor units. For example, a bet of 250 with scale 2 becomes 2.50,
    // which is sent as "2.50".
    final Optional<BigDecimal> amount = ctx.getLocalIntegerO("bet")
            .map(bet -> {
              return BigDecimal.valueOf(bet, decimalScale);
            });

    // find pdm
    final var pdm = ctx.findPdmEntity();

    try {
      final var apiResponse = apiService.queryBalance(
          pdm,
          sessionId,
          oneCardTransId,
          accountId,
          tranType,
          queryType,
          amount);

      // The balance goes back to minor units. For example, 12.34 with scale 2 gives 1234, and
      // intValue drops any extra fraction, so 12.345 gives 1234. Map.of throws
      // NullPointerException if the transaction ID is null.
      return Map.of(
          "balanceNoCredit",
          apiResponse.getResult().getBalanceNoCredit().scaleByPowerOfTen(decimalScale).intValue(),
          "oneCardTransId",
          apiResponse.getOneCardTransId());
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
