package de.melnoto.pcon.config.mvc;

import org.geojson.LngLatAlt;
import org.springframework.boot.jackson.JacksonComponent;

import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueSerializer;

/**
 * GeoJSON position as the array [longitude, latitude(, altitude, ...)] for the Jackson 3 mapper of
 * MVC: geojson-jackson declares its own serializer with a Jackson 2 annotation that Jackson 3 ignores.
 */
@JacksonComponent
public class LngLatAltJsonSerializer extends ValueSerializer<LngLatAlt> {

  @Override
  public void serialize(LngLatAlt value, JsonGenerator gen, SerializationContext ctxt) {
    gen.writeStartArray();
    gen.writeNumber(value.getLongitude());
    gen.writeNumber(value.getLatitude());
    if (value.hasAltitude()) {
      gen.writeNumber(value.getAltitude());
      for (double d : value.getAdditionalElements()) {
        gen.writeNumber(d);
      }
    }
    gen.writeEndArray();
  }
}
