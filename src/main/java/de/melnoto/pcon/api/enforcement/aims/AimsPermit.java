/*
 * Represents one plate in AIMS responses: the plate text plus remains, scope and valid, with the
 * permit id kept internal. The constructors derive the remaining minutes and the zone list from an
 * EnfPermit at the moment the object is built. Equality looks only at the id.
 */
package de.melnoto.pcon.api.enforcement.aims;

import com.fasterxml.jackson.annotation.JsonIgnore;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import tools.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import tools.jackson.dataformat.xml.annotation.JacksonXmlText;

import de.melnoto.pcon.api.enforcement.aims.service.EnfPermit;
import de.melnoto.pcon.model.PaymentTransactionId;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Objects;
import java.util.stream.Collectors;

@Schema(description = "Parking permit")
@JacksonXmlRootElement(localName = "plate")
public class AimsPermit {

  /**
   * Left out of serialized output by JsonIgnore. It drives equals and hashCode, so it decides
   * which permits merge when they are collected into a set.
   */
  @JsonIgnore
  private PaymentTransactionId id;

  /**
   * In XML this is the element text of plate, while remains, scope and valid are attributes.
   */
  @Schema(
      description = "Car license plate number.",
      example = "PBAB123"
  )
  @JacksonXmlText
  private String licenseNumber;

  /**
   * Holds whole minutes from construction time to validTo. The value is fixed once the object is
   * built and does not count down afterwards.
   */
  @Schema(
      description = "Number of remaining minutes of parking time.",
      example = "5"
  )
  @JacksonXmlProperty(isAttribute = true)
  private Long remains;

  @Schema(
      description =
          "The scope Scope where the permit was issued. In case of "
              + "multiple scopes they are comma separated.",
      example = "1,2"
  )
  @JacksonXmlProperty(isAttribute = true)
  private String scope;

  /**
   * Boxed so it can stay null; only the two-argument constructor and setValid assign it.
   */
  @Schema(
      description = "Tells if permit is valid",
      example = "true"
  )
  @JacksonXmlProperty(isAttribute = true)
  private Boolean valid;

  public AimsPermit() {
  }

  /**
   * Derives all fields except valid, which stays null.
   */
  public AimsPermit(EnfPermit ep) {

    ZonedDateTime now = ZonedDateTime.now();
    this.id = ep.getId();
    this.licenseNumber = ep.getLicensePlate();
    // toMinutes truncates toward zero: 5 min 59 s left gives 5, 30 s past validTo gives 0, and 2
    // min past gives -2.
    this.remains = Duration.between(now, ep.getValidTo()).toMinutes();
    // Zone ids are sorted ascending and joined with commas and no spaces, e.g. {3,1,2} becomes
    // "1,2,3". An empty zone set gives an empty string.
    this.scope = ep.getValidInZones().stream().sorted(Integer::compare)
        .map(z -> Integer.toString(z)).collect(Collectors.joining(","));
  }

  /**
   * Does the same derivation as the one-argument constructor, then also sets the valid flag.
   */
  public AimsPermit(EnfPermit ep, boolean valid) {

    ZonedDateTime now = ZonedDateTime.now();
    this.id = ep.getId();
    this.licenseNumber = ep.getLicensePlate();
    this.remains = Duration.between(now, ep.getValidTo()).toMinutes();
    this.scope = ep.getValidInZones().stream().sorted(Integer::compare)
        .map(z -> Integer.toString(z)).collect(Collectors.joining(","));
    this.valid = valid;
  }

  public PaymentTransactionId getId() {
    return id;
  }

  public void setId(PaymentTransactionId id) {
    this.id = id;
  }

  public String getLicenseNumber() {
    return licenseNumber;
  }

  public void setLicenseNumber(String licenseNumber) {
    this.licenseNumber = licenseNumber;
  }

  public Long getRemains() {
    return remains;
  }

  public void setRemains(Long remains) {
    this.remains = remains;
  }

  public String getScope() {
    return scope;
  }

  public void setScope(String scope) {
    this.scope = scope;
  }

  public Boolean getValid() {
    return valid;
  }

  public void setValid(Boolean valid) {
    this.valid = valid;
  }

  @Override
  public int hashCode() {
    // Both hashCode and equals use only id, so two permits with the same id are equal whatever
    // their plate or remains. Entries built with no id all share a null id.
    return Objects.hash(id);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    AimsPermit other = (AimsPermit) obj;
    return Objects.equals(id, other.id);
  }
}
