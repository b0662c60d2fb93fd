/*
 * Sends form-encoded POST requests to the OneCard REST API and maps the JSON replies into typed
 * response objects. Each public method looks up the configuration for the PDM's area, builds a
 * form body and passes it to exchangeDataWithTouchNet. That method builds the URI, sends the
 * request, checks the top-level Status and either converts the body to the requested class or
 * throws OneCardException. The other calls take a session ID as a parameter, and the login
 * response is what carries one. Pre-init returns the transaction ID that cancel, vend and status
 * requests send back.
 */
package de.melnoto.pcon.features.partners.touchnet;

import de.melnoto.pcon.model.Pdm;

import java.math.BigDecimal;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

/**
 * Internal service to communicate with OneCard.
 */
@Service
class OneCardApiService {

  private static final Logger log = LoggerFactory.getLogger(OneCardApiService.class);

  /**
   * The body is first read as a generic map so that it can be converted twice: once to
   * OneCardResponse to check the status, then to the target class.
   */
  private static final ParameterizedTypeReference<Map<String, Object>> MAP_RESPONSE_TYPE =
      new ParameterizedTypeReference<Map<String, Object>>() {};


  private final RestTemplate restTemplate;

  private final ObjectMapper objectMapper;

  private final OneCardConfigService configService;

  public OneCardApiService(@Qualifier("rt3rdPartyApi") RestTemplate restTemplate,
      ObjectMapper objectMapper, OneCardConfigService configService) {
    this.restTemplate = restTemplate;
    this.objectMapper = objectMapper;
    this.configService = configService;
  }

  /**
   * Logs the operator in and opens a session.
   */
  public OneCardLoginResponse login(Pdm pdm, String terminalId) {
    // Configuration is fetched on every call, so a change saved through the controller takes
    // effect on the next request.
    final var config = configService.fetchConfigRtr(pdm.getZone().getArea());
    var body = new LinkedMultiValueMap<String, String>();
    body.add("OperatorID", config.operatorId());
    body.add("PIN", config.operatorPassword());
    body.add("TerminalID", terminalId);
    body.add("TerminalType", OneCardConfigService.TERMINAL_TYPE);
    body.add("OriginID", OneCardConfigService.ORIGIN_ID);

    // The segments are appended to the configured base URL, giving for example
    // ".../operator/login".
    return exchangeDataWithTouchNet(config, List.of("operator", "login"), body,
        OneCardLoginResponse.class);
  }

  /**
   * Logs the operator out and closes the session.
   */
  public OneCardLogutResponse logout(Pdm pdm, String sessionId) {
    final var config = configService.fetchConfigRtr(pdm.getZone().getArea());
    var body = new LinkedMultiValueMap<String, String>();
    body.add("OperatorID", config.operatorId());
    body.add("SessionID", sessionId);

    return exchangeDataWithTouchNet(config, List.of("operator", "logout"), body,
        OneCardLogutResponse.class);
  }

  /**
   * Pre-initiates a transaction.
   */
  public OneCardPreInitResponse transPreInit(Pdm pdm, String sessionId) {
    final var config = configService.fetchConfigRtr(pdm.getZone().getArea());
    var body = new LinkedMultiValueMap<String, String>();
    body.add("SessionID", sessionId);

    return exchangeDataWithTouchNet(config, List.of("transactions", "preinit"), body,
        OneCardPreInitResponse.class);
  }

  /**
   * Cancels a pre-initiated transaction.
   */
  public OneCardPreCancelResponse transPreCancel(Pdm pdm, String sessionId, String oneCardTransID) {
    final var config = configService.fetchConfigRtr(pdm.getZone().getArea());
    var body = new LinkedMultiValueMap<String, String>();
    body.add("SessionID", sessionId);
    body.add("OneCardTransID", oneCardTransID);

    return exchangeDataWithTouchNet(config, List.of("transactions", "preinitcancel"), body,
        OneCardPreCancelResponse.class);
  }

  /**
   * Account inquiry.
   * 
   * @param oneCardTransID omitted from the request if absent
   * @param amount omitted from the request if absent
   */
  public OneCardInquiryResponse queryBalance(Pdm pdm, String sessionId, Optional<String> oneCardTransID,
      String accountId, String accountType, Integer transType, Optional<BigDecimal> amount) {
    final var config = configService.fetchConfigRtr(pdm.getZone().getArea());
    var body = new LinkedMultiValueMap<String, String>();
    body.add("SessionID", sessionId);
    // When the ID is empty, the OneCardTransID field is left out of the form rather than sent
    // blank.
    oneCardTransID.ifPresent(id -> body.add("OneCardTransID", id));
    body.add("AccountID", accountId);
    body.add("AccountType", accountType);
    // transType must be non-null. Calling toString on null throws NullPointerException before any
    // request is sent.
    body.add("TranType", transType.toString());
    // toPlainString avoids exponent notation. For example, a BigDecimal equal to 1E+1 is sent as
    // "10", not "1E+1".
    amount.ifPresent(a -> body.add("Amount", a.toPlainString()));

    return exchangeDataWithTouchNet(config, List.of("transactions", "onecard", "inquiry", "process"),
        body, OneCardInquiryResponse.class);
  }

  /**
   * Vends money from the account.
   */
  public OneCardVendMoneyResponse vendMoney(Pdm pdm, String sessionId, String oneCardTransID,
      String accountId, String accountType, BigDecimal amount) {
    final var config = configService.fetchConfigRtr(pdm.getZone().getArea());
    var body = new LinkedMultiValueMap<String, String>();
    body.add("SessionID", sessionId);
    body.add("OneCardTransID", oneCardTransID);
    body.add("AccountID", accountId);
    body.add("AccountType", accountType);
    // The transaction type is fixed here and does not come from the caller, unlike in
    // queryBalance.
    body.add("TranType", "4");
    body.add("Amount", amount.toPlainString());

    return exchangeDataWithTouchNet(config, List.of("transactions", "onecard", "vendmoney", "process"),
        body, OneCardVendMoneyResponse.class);
  }

  /**
   * Fetches the result status of a transaction.
   */
  public OneCardTransactionStatusBaseResponse transactionResult(Pdm pdm, String sessionId,
      String oneCardTransID) {
    final var config = configService.fetchConfigRtr(pdm.getZone().getArea());
    var body = new LinkedMultiValueMap<String, String>();
    body.add("SessionID", sessionId);
    body.add("OneCardTransID", oneCardTransID);

    return exchangeDataWithTouchNet(config, List.of("transactions", "get"), body,
        OneCardTransactionStatusBaseResponse.class);
  }

  /**
   * Posts the form to OneCard and maps the response, throwing {@link OneCardException} if the
   * status is not OK.
   */
  <T extends OneCardResponse> T exchangeDataWithTouchNet(OneCardConfigDto config,
      List<String> pathSegments, MultiValueMap<String, String> reqBody, Class<T> clazz) {

    // pathSegment inserts the slashes between segments and encode() percent-encodes them. With
    // segments ["transactions", "get"], a base URL ending in /api becomes
    // ".../api/transactions/get".
    final var reqUri = UriComponentsBuilder.fromUriString(config.baseUrl())
        .pathSegment(pathSegments.toArray(new String[0]))
        .build().encode().toUri();

    // OneCard receives a form-urlencoded body with the DevKey header, and the Accept header asks
    // for a JSON reply.
    final var reqEntity =
        RequestEntity
            .post(reqUri)
            .accept(MediaType.APPLICATION_JSON)
            .header("DevKey", OneCardConfigService.DEVELOPER_KEY)
            .contentType(MediaType.APPLICATION_FORM_URLENCODED)
            .body(reqBody);

    // mask the operator PIN before logging the request
    final var loggedBody = new LinkedMultiValueMap<String, String>(reqBody);
    // The PIN is replaced only in the copy, so the form that is actually sent still carries the
    // real PIN.
    loggedBody.computeIfPresent("PIN", (k, v) -> List.of("***"));
    log.atTrace().setMessage("Request to OneCard: {}").addArgument(objectToJsonString(loggedBody)).log();

    // RestTemplate errors such as connection failures surface as RestClientException. The RTR
    // callers catch it separately from OneCardException.
    final var responseEntity = restTemplate.exchange(reqEntity, MAP_RESPONSE_TYPE);
    final var body = responseEntity.getBody();
    log.atTrace().setMessage("Response from OneCard: {}").addArgument(objectToJsonString(body)).log();


    // A missing body becomes OneCardException with error code -1.
    if (body == null) {
      throw OneCardException.emptyBody();
    }
    final var baseResponse = objectMapper.convertValue(body, OneCardResponse.class);
    // Objects.equals is null-safe, so a reply without a Status field goes to the error branch.
    if (Objects.equals("OK", baseResponse.getStatus())) {
      return objectMapper.convertValue(body, clazz);
    } else {
      // ErrorCode must be a numeric string. Integer.parseInt otherwise throws
      // NumberFormatException instead of OneCardException.
      final var errorCode = baseResponse.getResponseStatus().getErrorCode();
      final var message = baseResponse.getResponseStatus().getMessage();
      throw new OneCardException(message, Integer.parseInt(errorCode));
    }
  }

  /**
   * Used only for trace logging. On a serialization failure it logs the error and returns null, so
   * the trace line shows "null".
   */
  private String objectToJsonString(Object obj) {
    try {
      return objectMapper.writeValueAsString(obj);
    } catch (JacksonException e) {
      log.error("Cannot serialize one card response", e);
      return null;
    }
  }
}
