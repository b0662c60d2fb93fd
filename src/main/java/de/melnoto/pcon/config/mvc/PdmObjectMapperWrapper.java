package de.melnoto.pcon.config.mvc;

import tools.jackson.core.StreamWriteFeature;
import tools.jackson.core.json.JsonFactory;
import tools.jackson.core.json.JsonReadFeature;
import tools.jackson.core.json.JsonWriteFeature;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.cfg.DateTimeFeature;
import tools.jackson.databind.json.JsonMapper;

/**
 * This is needed to create an ObjectMapper with settings needed to process PDM (ERP)
 * messages.
 * 
 */
public class PdmObjectMapperWrapper {
  

  private final ObjectMapper pdmObjectMapper;

  public PdmObjectMapperWrapper() {
    // Input may have unquoted property names, and output writes them unquoted, so the written text
    // is not strict JSON. Example: {amount: 00120.00}.
    JsonFactory jsonFactory = JsonFactory.builder()
        .enable(JsonReadFeature.ALLOW_UNQUOTED_PROPERTY_NAMES)
        .disable(JsonWriteFeature.QUOTE_PROPERTY_NAMES)
        .enable(JsonReadFeature.ALLOW_LEADING_ZEROS_FOR_NUMBERS) // make possible to parse numbers like 00120.00
        .enable(StreamWriteFeature.WRITE_BIGDECIMAL_AS_PLAIN) // write BigDecimal values without scientific notation
        .build();

    // Dates are written as text, not numeric timestamps. A single value where a list is expected
    // is read as a one-element list.
    this.pdmObjectMapper = JsonMapper.builder(jsonFactory)
        .disable(DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS)
        .enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
//        Ignore properties that have no matching field.
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .build();
  }

  /**
   * Returns the one mapper built in the constructor on every call.
   */
  public ObjectMapper unwrap() {
    return pdmObjectMapper;
  }
}
