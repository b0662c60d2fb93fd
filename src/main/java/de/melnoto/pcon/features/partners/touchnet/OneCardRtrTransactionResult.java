/*
 * Handles the OneCard transaction-result real-time request, which asks for the status of a
 * transaction prepared by pre-init. After loading the area's configuration, it sends the session
 * and transaction IDs to the API service. The service returns one of the status subtypes, chosen
 * by the response's ResultType. Inquiry and vend money results report the completed flag and the
 * result type. When the result object is present, they also report the balance and, for vend money
 * only, the receipt. Any other subtype is turned into error 7.
 */
package de.melnoto.pcon.features.partners.touchnet;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.Pdm;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;

@Component
class OneCardRtrTransactionResult implements RealTimeRequest {

  private final OneCardConfigService configService;
  private final OneCardApiService apiService;

  public OneCardRtrTransactionResult(OneCardConfigService configService,
      OneCardApiService apiService) {
    this.configService = configService;
    this.apiService = apiService;
  }

  @Override
  public RealTimeRequestId req() {
    return RealTimeRequestId.ONE_CARD_TRANSACTION_RESULT;
  }

  @Override
  public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
    Area area = ctx.global().getPdm().getZone().getArea();
    configService.fetchConfigRtr(area);

    String sessionId = ctx.getLocalString("sessionId");
    String oneCardPreInitTransID = ctx.getLocalString("oneCardTransId");

    Pdm pdm = ctx.findPdmEntity();
    try {
      OneCardTransactionStatusBaseResponse apiResutl = apiService.transactionResult(pdm,
          sessionId, oneCardPreInitTransID);

      // -- construct PDM response map

      Map<String, Object> pdmResp = new HashMap<>();
      pdmResp.put("completed", apiResutl.isCompleted());
      if (apiResutl instanceof OneCardTransactionStatusInquiryResponse inq) {
        pdmResp.put("resultType", "Inquiry");
        // The result object can be null, and then only the completed flag and the result type are
        // sent. A HashMap is used above because Map.of would reject nulls.
        if (inq.getResult() != null) {
          pdmResp.put("balanceNoCredit", inq.getResult().getBalanceNoCredit());
        }
      } else if (apiResutl instanceof OneCardTransactionStatusVendMoneyResponse vm) {
        pdmResp.put("resultType", "VendMoney");
        if (vm.getResult() != null) {
          pdmResp.put("balanceNoCredit", vm.getResult().getBalanceNoCredit());
          pdmResp.put("receipt", vm.getResult().getReceipt());
        }
      } else {
        // Replaces the whole map, so the completed flag put above is dropped. The Unknown status
        // subtype ends up here.
        pdmResp = Map.of( //
            "ERC", 7,
            "ERM", "Result type of " + apiResutl.getClass().getSimpleName()
                + " is not supported.");
      }

      return pdmResp;

    } catch (RestClientException e) {
      return Map.of(//
          "ERC", 3,
          "ERM", e.getMostSpecificCause().getMessage());

    } catch (OneCardException e) {
      return e.toPdmMnemonicMap();
    }
  }
}
