package de.melnoto.pcon.db.converter;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.time.Duration;

/**
 * Stores a duration as whole minutes in an integer column. Applied only where a field names it.
 */
@Converter
public class MinuteDurationConverter implements AttributeConverter<Duration, Integer> {

  @Override
  public Integer convertToDatabaseColumn(Duration attribute) {
    return attribute == null ? null : Math.toIntExact(attribute.toMinutes());
  }

  @Override
  public Duration convertToEntityAttribute(Integer dbData) {
    return dbData == null ? null : Duration.ofMinutes(dbData);
  }
}
