package de.melnoto.pcon.core.services.pdm_in;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalTime;

/**
 * One line of text to be stored locally as a debugging line.
 * 
 */
public record DebugContent(@JsonProperty("cat") String category, @JsonProperty("level") String level,
        @JsonProperty("time") LocalTime time, @JsonProperty("msg") String text) {

  /**
   * @return category
   */
  @JsonProperty("cat")
  @Override
  public String category() {
    // The record component is named text but travels as "msg", so the annotation on the accessor
    // keeps serialization on that key.
    return category;
  }

  /**
   * @return level
   */
  @JsonProperty("level")
  @Override
  public String level() {
    return level;
  }

  /**
   * @return time
   */
  @JsonProperty("time")
  @Override
  public LocalTime time() {
    return time;
  }

  /**
   * @return text
   */
  @JsonProperty("msg")
  @Override
  public String text() {
    return text;
  }

}
