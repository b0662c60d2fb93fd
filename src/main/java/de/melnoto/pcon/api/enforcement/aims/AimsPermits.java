/*
 * Wraps a collection of AimsPermit. With wrapping turned off, XML output is a plates root with
 * plate elements directly inside it. The controller passes either a set or a list.
 */
package de.melnoto.pcon.api.enforcement.aims;

import tools.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import tools.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Collection;

@Schema(description = "Wrapper for collection of parking permits")
@JacksonXmlRootElement(localName = "plates")
public class AimsPermits {

  @JacksonXmlElementWrapper(useWrapping = false)
  @JacksonXmlProperty(localName = "plate")
  @Schema(description = "Collection of parking permits")
  private Collection<AimsPermit> permits;

  public AimsPermits() {
  }

  public AimsPermits(Collection<AimsPermit> permits) {
    // The given collection is stored by reference, so its iteration order becomes the output
    // order.
    this.permits = permits;
  }

  public Collection<AimsPermit> getPermits() {
    return permits;
  }

  public void setPermits(Collection<AimsPermit> permits) {
    this.permits = permits;
  }
}
