package de.melnoto.pcon.features.partners.touchnet;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.Pdm;

import java.math.BigDecimal;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;

/**
 * OneCard RTR to execute a vend money transaction.
 * <p>
 * Input data:
 * <ul>
 * <li><code>sessionId</code> as {@link String}</li>
 * <li><code>accountId</code> as {@link String}</li>
 * <li><code>accountType</code> as {@link String}</li>
 * <li><code>oneCardTransId</code> as {@link String}</li>
 * <li><code>bet</code> as {@link Integer}</li>
 * </ul>
 * <p>
 * Result data on success:
 * <ul>
 * <li><code>receipt</code> as {@link String}</li>
 * <li><code>balanceNoCredit</code> as {@link Integer}</li>
 * <li><code>oneCardTransId</code> as {@link String}</li>
 * </ul>
 */
@Component
class OneCardRtrVendMoney implements RealTimeRequest {

  private final OneCardConfigService configService;
  private final OneCardApiService apiService;

  public OneCardRtrVendMoney(OneCardConfigService configService,
      OneCardApiService apiService) {
    this.configService = configService;
    this.apiService = apiService;
  }

  @Override
  public RealTimeRequestId req() {
    return RealTimeRequestId.ONE_CARD_VEND_MONEY;
  }

  @Override
  public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
    Area area = ctx.global().getPdm().getZone().getArea();
    configService.fetchConfigRtr(area);

    String sessionId = ctx.getLocalString("sessionId");
    String accountId = ctx.getLocalString("accountId");
    String accoutnType = ctx.getLocalString("accountType");
    String oneCardTransId = ctx.getLocalString("oneCardTransId");
    // dpa is used as the decimal scale of the PDM's integer amounts. Null bet or dpa throws
    // NullPointerException on unboxing.
    Integer decimalScale = ctx.global().getDpa();
    // Example: bet 250 with dpa 2 becomes 2.50.
    BigDecimal value = BigDecimal.valueOf(ctx.getLocalInteger("bet"), decimalScale);

    Pdm pdm = ctx.findPdmEntity();
    try {
      OneCardVendMoneyResponse apiResponse = apiService.vendMoney(pdm, sessionId,
          oneCardTransId, accountId, accoutnType, value);

      // balanceNoCredit goes back to integer units, so 12.34 with dpa 2 becomes 1234. intValue
      // drops any remaining fraction and wraps beyond int range. Map.of rejects a null receipt or
      // transaction id.
      return Map.of(//
          "receipt", apiResponse.getResult().getReceipt(),
          "balanceNoCredit",
          apiResponse.getResult().getBalanceNoCredit()
              .scaleByPowerOfTen(decimalScale).intValue(),
          "oneCardTransId", apiResponse.getOneCardTransId());

    } catch (RestClientException e) {
      return Map.of(//
          "ERC", 3,
          "ERM", e.getMostSpecificCause().getMessage());

    } catch (OneCardException e) {
      return e.toPdmMnemonicMap();
    }
  }
}
