/*
 * Sends one payment transaction to the FTT endpoint set in an area's config, and mails the
 * config's error address when that fails. It is a prototype bean built per payment from config and
 * payment, while RestTemplate and NotificationService are field-injected, so it works only when
 * created by the container. run builds the request with FttRegistrationDto.create and posts it
 * with the configured Authorization header. It then handles a null, successful or failed
 * FttResponse, and catches any exception from the call. sendEmail only logs a warning when no
 * error address is configured.
 */
package de.melnoto.pcon.features.partners.ftt;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.core.notification.NotificationService;
import de.melnoto.pcon.features.partners.PartnerTransportTask;
import de.melnoto.pcon.features.partners.PartnerUtils;
import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcontrol.utils.LoggerUtils;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Runnable class, which registers PDM-transmitted payment accounting by FTT.
 *
 * <p>The FTT registration task is fairly simple. PDM-read data form {@link PaymentTransaction}
 * POJO, FTT registration area configuration form {@link FttConfigDto} POJO and refined data are
 * converted into {@link FttRegistrationDto} POJO for the API call.
 */
@Component
@Scope("prototype")
class FttTransportTask implements PartnerTransportTask {

  private static final Logger log = LoggerFactory.getLogger(FttTransportTask.class);

  /**
   * Both values are fixed at construction and read by run, sendEmail and the rejection mail.
   */
  private final FttConfigDto config;
  private final PaymentTransaction payment;

  /**
   * Field injection leaves this null if the task is built with new instead of through the
   * container.
   */
  @Autowired
  @Qualifier("rt3rdPartyApi")
  private RestTemplate restTemplate;

  @Autowired private NotificationService notificationService;

  /**
   * Constructor with configuration.
   *
   * @param config FTT configuration entity.
   * @param payment Payment to be forwarded to FTT.
   */
  public FttTransportTask(FttConfigDto config, PaymentTransaction payment) {
    this.config = config;
    this.payment = payment;
  }

  @Override
  public void run() {
    // create runs outside the try below, so an exception here, such as from an unknown time zone
    // name, leaves run without any e-mail.
    FttRegistrationDto fttRequest = FttRegistrationDto.create(config, payment);

    // The guard avoids building the PDM tag when debug logging is off.
    if (log.isDebugEnabled()) {
      final String pdmTag = StringUtils.capitalize(LoggerUtils.log(payment.getId().getPdm()));
      log.debug("Registering payment #{}, on behalf of {} in zone '{}' to FTT ({}),", payment.getId(), pdmTag, fttRequest.zoneUserId(), config.url());
    }

    try {
      // A malformed URL throws here and falls into the catch-all below, which sends the exception
      // mail.
      URI uri = URI.create(config.url());
      // postForObject takes this entity as the request object and sends its headers and body. The
      // target comes from the separate uri argument.
      RequestEntity<FttRegistrationDto> reqEntity =
          RequestEntity.post(uri)
              .accept(MediaType.APPLICATION_JSON)
              .acceptCharset(StandardCharsets.UTF_8)
              .header("Authorization", config.authorization())
              .body(fttRequest);
      FttResponse fttResponse = restTemplate.postForObject(uri, reqEntity, FttResponse.class);

      // A missing body is treated as a failure and mailed with a fixed explanatory text.
      if (fttResponse == null) {
        log.error("Null response from FTT!");
        sendEmail(
            "Null response from FTT",
            PartnerUtils.composePaymentRegistrationErrorMessageBody(
                null, payment, fttRequest, fttResponse, "FFT returned null answer."));
      } else if (fttResponse.success()) {
        log.info("Payment registered by FTT. UPPID is {}.", fttResponse.uppid());
      } else {
        log.atError()
            .setMessage("Payment registration by FTT failed: '{}' ({}).")
            .addArgument(fttResponse.errorText())
            .addArgument(fttResponse.errorCode())
            .log();
        sendEmail(
            "Error by registering payment by FTT",
            PartnerUtils.composePaymentRegistrationErrorMessageBody(
                null, payment, fttRequest, fttResponse, null));
      }
    } catch (Exception e) {
      log.error("General exception by FTT registration", e);
      sendEmail(
          "Error by submitting payment to FTT",
          PartnerUtils.composePaymentRegistrationErrorMessageBody(e, payment, null, null, null));
    }
  }

  /**
   * Send an email and handle case that email is not configured.
   *
   * @param subject Subject.
   * @param body Body.
   */
  void sendEmail(String subject, String body) {
    // A null, empty or whitespace-only address counts as not configured.
    if (StringUtils.isNotBlank(config.errorEmail())) {
      notificationService.sendEmail(config.errorEmail(), subject, body + signature());
    } else {
      log.warn("FTT registration failure e-mail was not sent, because notification e-mail is not defined in configuration.");
    }
  }

  @Override
  public void sendTaksRejectedEmail() {
    // It goes through sendEmail, so with no error address it only logs the warning.
    sendEmail(
        "Task rejected from executor.",
        """
      #Task for payment registration was rejected from executor!

      **Payment**
      %s
      """
            .formatted(PartnerUtils.toJsonLikeString(payment, true)));
  }

  /** Registration by FTT. */
  record FttRegistrationDto(
      // Provider's ID at FTT
      @JsonProperty("ProviderID") String providerId,
      // Payment ID built from the PDM number, the PDM time and the transaction counter
      @JsonProperty("PayID") String payId,
      // License plate number for which the parking session is valid
      @JsonProperty("RZ") String licensePlate,
      // Transaction time in the area's time zone
      @JsonProperty("PayDtm") String pdmTime,
      // Start of parking validity, same as the transaction time
      @JsonProperty("PayFromDtm") String validFrom,
      // End of parking validity
      @JsonProperty("PayToDtm") String validTo,
      // FTT zone ID
      @JsonProperty("Zone") String zoneUserId,
      // The parking amount
      @JsonProperty("Amount") String amount,
      // Currency of the transaction amount
      @JsonProperty("Currency") String currency,
      // Payment method code
      @JsonProperty("PayMethod") String payMethod) {

    /**
     * Local date-time with second precision and no offset; values are first shifted into the
     * area's time zone.
     */
    private static DateTimeFormatter FTT_DATE_FORMATTER =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static FttRegistrationDto create(FttConfigDto config, PaymentTransaction pt) {
      // ZoneId.of throws on an unknown or malformed zone name from the area.
      ZoneId timeZone =
          ZoneId.of(pt.getId().getPdm().getZone().getArea().getTimeZoneName());
      // pdmTime is converted to the same instant in the area's zone and its offset is dropped. The
      // result is used for both PayDtm and PayFromDtm.
      String validFrom =
          pt.getId().getPdmTime().atZoneSameInstant(timeZone).toLocalDateTime().format(FTT_DATE_FORMATTER);
      String validTo =
          pt.getParkEndTime().atZoneSameInstant(timeZone).toLocalDateTime().format(FTT_DATE_FORMATTER);
      // A zone is matched by comparing the PDM zone ID with rtbId through Objects.equals. If no
      // entry matches, Zone is sent empty, which happens when the controller dropped the zone for
      // lacking an FTT ID.
      String fttZoneId =
          config
              .zones()
              .stream()
              .filter(z -> Objects.equals(pt.getId().getPdm().getZone().getId(), z.rtbId()))
              .findAny()
              .map(FttConfigZone::fttId)
              .orElse("");
      // Unlike the date fields, the PDM time goes in through its own toString, unconverted. With
      // PDM number 12 and counter 345 the ID reads "12,<pdm time>,345".
      String payId = "%s,%s,%s".formatted(pt.getId().getPdm().getNumber(), pt.getId().getPdmTime(), pt.getId().getTrc());
      // toPlainString avoids exponent notation, so an amount stored as 1E+1 is sent as "10";
      // PayMethod is always "3".
      return new FttRegistrationDto(
          config.providerId(),
          payId,
          pt.getLpn(),
          validFrom,
          validFrom,
          validTo,
          fttZoneId,
          pt.getAmount().toPlainString(),
          pt.getCurrency(),
          "3");
    }

    /**
     * The accessors carry the same JSON names as the components, so the serialized keys are the
     * FTT field names.
     */
    @JsonProperty("ProviderID")
    public String providerId() {
      return providerId;
    }

    @JsonProperty("PayID")
    public String payId() {
      return payId;
    }

    @JsonProperty("RZ")
    public String licensePlate() {
      return licensePlate;
    }

    @JsonProperty("PayDtm")
    public String pdmTime() {
      return pdmTime;
    }

    @JsonProperty("PayFromDtm")
    public String validFrom() {
      return validFrom;
    }

    @JsonProperty("PayToDtm")
    public String validTo() {
      return validTo;
    }

    @JsonProperty("Zone")
    public String zoneUserId() {
      return zoneUserId;
    }

    @JsonProperty("Amount")
    public String amount() {
      return amount;
    }

    @JsonProperty("Currency")
    public String currency() {
      return currency;
    }

    @JsonProperty("PayMethod")
    public String payMethod() {
      return payMethod;
    }
  }
}
