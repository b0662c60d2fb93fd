/*
 * Stores a YearMonth as an SQL DATE pinned to the first day of its month, and reads back only the
 * year and month, for every YearMonth attribute; null stays null both ways.
 */
package de.melnoto.pcon.db.converter;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.sql.Date;
import java.time.LocalDate;
import java.time.YearMonth;

@Converter(autoApply = true)
public class YearMonthConverter implements AttributeConverter<YearMonth, Date> {

  @Override
  public Date convertToDatabaseColumn(YearMonth attribute) {
    if (attribute == null) {
      return null;
    }
    // A DATE needs a day, so it is fixed to 1: year 7 of month 7 style values such as month 7
    // become day 1 of month 7.
    LocalDate date = LocalDate.of(attribute.getYear(), attribute.getMonth(), 1);
    return Date.valueOf(date);
  }

  @Override
  public YearMonth convertToEntityAttribute(Date dbData) {
    if (dbData == null) {

      return null;
    }
    // Any stored day is dropped, so a row holding day 15 reads back as the same YearMonth as day
    // 1.
    LocalDate date = dbData.toLocalDate();
    return YearMonth.of(date.getYear(), date.getMonth());
  }
}
