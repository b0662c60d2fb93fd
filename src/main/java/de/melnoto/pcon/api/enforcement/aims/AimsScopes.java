/*
 * Wraps a collection of AimsScope for the scopes endpoint. With wrapping turned off, XML output is
 * a scopes root holding one scope element per entry, with no extra container element.
 */
package de.melnoto.pcon.api.enforcement.aims;

import tools.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import tools.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Collection;

@Schema(description = "Wrapping object for connection of scopes.")
@JacksonXmlRootElement(localName = "scopes")
public class AimsScopes {

  @Schema(description = "Connection of scopes.")
  @JacksonXmlElementWrapper(useWrapping = false)
  @JacksonXmlProperty(localName = "scope")
  private Collection<AimsScope> scopes;

  public AimsScopes() {
  }

  public AimsScopes(Collection<AimsScope> scopes) {
    // The controller passes a set, so the order of elements in the output is not fixed.
    this.scopes = scopes;
  }

  public Collection<AimsScope> getScopes() {
    return scopes;
  }

  public void setScopes(Collection<AimsScope> scopes) {
    this.scopes = scopes;
  }
}
