package de.melnoto.pcon.model;

/**
 * EasyControl payment card types.
 * 
 */
public enum PaymentCardType {
	
	/**
	 * Codes 1 to 4 as exchanged with PDMs. fromValue relies on each code being unique.
	 */
	CREDIT_CARD(0x01), MPARK(0x02), FAST_PAY(0x03), OTHER(0x04);
	
	private int value;
	
	private PaymentCardType(int value) {
		this.value = value;
	}
	
	/**
	 * Returns the integer representation of the payment card type.
	 * @return the int representation used by PDMs.
	 */
	public int getValue() { return value; }
	
	/**
	 * Null gives null, and 3 gives FAST_PAY. An unknown code such as 0 throws
	 * EnumIndexOutOfBoundsException.
	 */
	public static PaymentCardType fromValue(Integer value) {
		if (value == null) {
			return null;
		} else {
			for (PaymentCardType e : PaymentCardType.values()) {
				if (value == e.getValue()) {
					return e;
				}
			}
			throw new EnumIndexOutOfBoundsException(value, PaymentCardType.class);
		}
	}
}
