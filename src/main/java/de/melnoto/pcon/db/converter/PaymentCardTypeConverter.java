/*
 * Maps PaymentCardType to a Short column through its numeric value, and back through fromValue,
 * for every PaymentCardType attribute; null passes through unchanged in both directions.
 */
package de.melnoto.pcon.db.converter;

import de.melnoto.pcon.model.PaymentCardType;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

@Converter(autoApply = true)
public class PaymentCardTypeConverter
    implements AttributeConverter<PaymentCardType, Short> {

  @Override
  public Short convertToDatabaseColumn(PaymentCardType attribute) {
    // The int from getValue is narrowed to short, so card type values must fit in -32768..32767 to
    // be stored intact.
    return (attribute == null) ? null : (short) attribute.getValue();
  }

  @Override
  public PaymentCardType convertToEntityAttribute(Short dbData) {
    // Widened back to int for the lookup, so a stored 3 becomes fromValue(3).
    return (dbData == null) ? null : PaymentCardType.fromValue((int) dbData);
  }
}
