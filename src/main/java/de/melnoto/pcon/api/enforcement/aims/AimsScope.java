/*
 * Describes one enforcement zone in the AIMS API as an XML scope element whose id and name are
 * attributes, built from an EnfZone that copies the same two values from a Zone.
 */
package de.melnoto.pcon.api.enforcement.aims;

import de.melnoto.pcon.api.enforcement.aims.service.EnfZone;

import io.swagger.v3.oas.annotations.media.Schema;

import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import tools.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * Serialised as <scope id="1" name="Zone A"/>.
 */
@Schema(description = "Zone available for enforcement")
@JacksonXmlRootElement(localName = "scope")
public class AimsScope {

  @Schema(description = "Zone unique ID.", example = "1")
  @JacksonXmlProperty(isAttribute = true)
  private Integer id;

  @Schema(description = "Zone's name.", example = "Zone A")
  @JacksonXmlProperty(isAttribute = true)
  private String name;

  /**
   * Leaves both attributes null.
   */
  public AimsScope() {
  }

  /**
   * Copies the values once at construction, and a null zone throws NullPointerException.
   */
  public AimsScope(EnfZone zone) {
    this.id = zone.getId();
    this.name = zone.getName();
  }

  public Integer getId() {
    return id;
  }

  public String getName() {
    return name;
  }
}
