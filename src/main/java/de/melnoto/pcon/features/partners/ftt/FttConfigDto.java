package de.melnoto.pcon.features.partners.ftt;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.features.partners.ForeignRegisterConfig;
import de.melnoto.pcon.features.partners.PartnerConfiguration;
import de.melnoto.pcon.model.PaymentTransaction;

import java.util.List;

import org.springframework.context.ApplicationContext;

/**
 * FTT partner configuration as it is exposed in REST interface and as it is stored.
 *
 * @param enabled Whether this partner is enabled.
 * @param url URL of FTT server instance.
 * @param authorization Value of the Authorization header sent to FTT.
 * @param providerId Provider ID sent to FTT with each registration.
 * @param errorEmail Optional e-mail address where error notifications by failing transmission will
 *     be sent. Can be null or blank.
 * @param zones Configured zones. Collection must not be null, but can be empty list.
 */
public record FttConfigDto(
    boolean enabled,
    String url,
    String authorization,
    String providerId,
    String errorEmail,
    @JsonProperty("zones") List<FttConfigZone> zones)
    implements PartnerConfiguration, ForeignRegisterConfig {

  /**
   * The FttTransportTask bean is prototype scoped. Each call therefore builds a new task, with
   * this configuration and the payment as its constructor arguments.
   */
  @Override
  public Runnable createPaymentRegistrationTask(
      PaymentTransaction pt, ApplicationContext applicationContext) {
    return applicationContext.getBean(FttTransportTask.class, this, pt);
  }

  /**
   * This explicit accessor keeps "zones" as the JSON name on output. It must match the annotation
   * on the record component.
   */
  @JsonProperty("zones")
  public List<FttConfigZone> zones() {
    return zones;
  }
}
