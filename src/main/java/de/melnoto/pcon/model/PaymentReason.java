package de.melnoto.pcon.model;

/**
 * EasyControl payment reasons.
 * 
 */
public enum PaymentReason {
	
	/**
	 * Codes run from 0 to 12, with RTP at 10000. The database stores the constant names instead,
	 * so both the names and the codes must stay stable.
	 */
	PURCHASE(0), RECHARGING(1), RTP_LOGON(2), RECONCILIATION(3), RTP_LOGOFF(4), RTP_FORCED_LOGOFF(5), RTP_EXTRINSIC_LOGOFF(6),
	PAYMENT_FAILED(7), PENALTY(8), PERMIT_EXTENSION(9), ZERO_TICKET(10), JETON(11), CANCEL(12), RTP(10000);
	
	private int value;
	
	private PaymentReason(int value) {
		this.value = value;
	}
	
	/**
	 * The representation of the reason that is used by PDMs.
	 * @return the integer value.
	 */
	public int getValue() { return value; }
	
	/**
	 * Null gives null, and 10000 gives RTP. A code outside the list, such as 13, throws
	 * EnumIndexOutOfBoundsException.
	 */
	public static PaymentReason fromValue(Integer value) {
		if (value == null) {
			return null;
		} else {
			for (PaymentReason e : PaymentReason.values()) {
				if (value == e.getValue()) {
					return e;
				}
			}
			throw new EnumIndexOutOfBoundsException(value, PaymentReason.class);
		}
	}
}
