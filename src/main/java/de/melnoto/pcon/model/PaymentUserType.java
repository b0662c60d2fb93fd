/*
 * User categories for a payment, with codes 0 to 8 held as short.
 */
package de.melnoto.pcon.model;

public enum PaymentUserType {

	NORMAL(0),
	USER1(1),
	USER2(2),
	USER3(3),
	USER4(4),
	PENALTY(5),
	SOMETHING(6),
	ZERO_TICKET(7),
	JETON(8);

	private short value;

	PaymentUserType(int value) {
		this.value = (short) value;
	}

	public short getValue() {
		return value;
	}

	/**
	 * Compares the int argument with the widened short code. Null returns null and an unknown code
	 * throws.
	 */
	public static PaymentUserType fromValue(Integer value) {
		if (value == null) {
			return null;
		}
		for (PaymentUserType e : PaymentUserType.values()) {
			if (value.intValue() == e.getValue()) {
				return e;
			}
		}
		throw new EnumIndexOutOfBoundsException(value.intValue(), PaymentUserType.class);
	}

}
