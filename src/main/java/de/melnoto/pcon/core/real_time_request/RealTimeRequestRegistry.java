/*
 * Gathers the integer ids that name each kind of real time request, so that request
 * implementations and callers share one number per request type. The class holds only static final
 * int constants and cannot be instantiated. Because these are compile-time constants, Java inlines
 * their values into the code that uses them, so changing a number requires recompiling every user.
 */
package de.melnoto.pcon.core.real_time_request;

/**
 * Holds ids of all real time requests to be used by the implementations.
 */
public final class RealTimeRequestRegistry {
	
	// Bonus
	public static final int BONUS_BEE = 1;
	public static final int BONUS_ID_CARD_NUMBER = 2;
	public static final int LITS_EXTENSIBLE_PARKING_PERMITS_LPN = 3;
	/**
	 * Every value in this class is distinct, and id 4 is left unassigned between this constant and
	 * the one above.
	 */
	public static final int LITS_EXTENSIBLE_PARKING_PERMITS_PSN = 5;
	
	/**
	 * Offer and used constants come in pairs where the used id is the offer id plus one, as in 10
	 * and 11 or 12 and 13.
	 */
	public static final int BONUS_DISPOSABLE_OFFER = 10;
	public static final int BONUS_DISPOSABLE_USED =  11;
	public static final int BONUS_LPN_MULTI_TARIFF_1_OFFER = 12;
	public static final int BONUS_LPN_MULTI_TARIFF_1_USED = 13;
	public static final int BONUS_PSN_MUTLI_TARIFF_1_OFFER = 14;
	public static final int BONUS_PSN_MUTLI_TARIFF_1_USED = 15;
	public static final int BONUS_LPN_BASIC1_OFFER = 16;
	public static final int BONUS_LPN_BASIC1_USED = 17;
	
	public static final int WES_OFFER = 18;
	public static final int WES_USED = 19;
	
	public static final int BONUS_LPN_BASIC2_OFFER = 20;
	public static final int BONUS_LPN_BASIC2_USED = 21;
	
	
	public static final int BB_BALANCE = 22; 
	public static final int BB_PAY = 23;

	public static final int FERATEL = 24;
	
	/**
	 * This offer id is odd, 25 paired with used 26, so the offer-plus-one relation still holds but
	 * offer ids are not always even.
	 */
	public static final int BONUS_LPN_MULTI_TARIFF_2_OFFER = 25;
	
	public static final int BONUS_LPN_MULTI_TARIFF_2_USED = 26;
	public static final int BONUS_LPN_MULTI_TARIFF_2_EXTEND = 27;
	public static final int BONUS_COUNTIG_LIST = 28;
	public static final int BONUS_COUNTIG_INCREMENT = 29;
	
	
	public static final int USER_FILE_TRANSFER_RECIEVE = 30;
	
	
	public static final int BB_SERVICE = 31;
	
	public static final int RTB_TICKET_INFO = 32;
	
	
	public static final int GATE_ADD_TICKET = 33;
	public static final int GATE_DELETE_TICKET = 34;
	public static final int GATE_COUNT_TICKETS = 35;
	public static final int GATE_READ_TICKET = 36;
	public static final int GATE_LIST_TICKETS = 37;
	
	public static final int HKS_CATALOG = 38;
	public static final int HKS_SELL_CART = 39;
	public static final int HKS_CANCEL_RECEIPT = 40;
	
	public static final int BONUS_CUMULATIVE_TIME = 41;
	
	public static final int EASY_PARK_PREVIOUS_PARKING = 42;
	
	public static final int ONE_CARD_LOGIN = 43;
	public static final int ONE_CARD_LOGOUT = 44;
	public static final int ONE_CARD_PRE_INIT = 45;
	public static final int ONE_CARD_PRE_CANCEL = 46;
	public static final int ONE_CARD_INQUIRY_BALANCE = 47;
	public static final int ONE_CARD_VEND_MONEY = 48;
	public static final int ONE_CARD_TRANSACTION_RESULT = 49;
	
	public static final int BONUS_ID_CARD_LIST_TYPES = 50;
	public static final int BONUS_ID_CARD_FIND_KEY_IN_TYPES = 51;
	public static final int BONUS_ID_CARD_RECORD_USAGE = 52;
	
	// RAO 
	
	public static final int RAO_ARTICLE_LIST_OLD = 54;
					
	/**
	 * Together with 54 above, the sale steps fill 55 to 58 in one block, and no constant uses 53.
	 */
	public static final int RAO_INIT_SALE = 55;
	public static final int RAO_CONFIRM_SALE = 56;
	public static final int RAO_ABORT_SALE = 57;
	public static final int RAO_CANCEL_SALE = 58;
	
	public static final int AWC_SCAN = 59;
	
	/**
	 * The RAO ids resume at 60 after AWC_SCAN took 59, so the RAO group is not one contiguous
	 * range.
	 */
	public static final int RAO_ARTICLE_FOR_AUTHORIZATION_INDEX = 60;
	public static final int RAO_COMPANY_LIST = 61;
	public static final int RAO_ARTICLE_LIST = 62;
	public static final int RAO_PBA_ZONES = 63;
	public static final int RAO_PBA_CALCULATE = 64;
	public static final int RAO_PBA_CONFIRM = 65;

	//PAGO RA
	public static final int PAGO_RA_INIT = 66;
	public static final int PAGO_RA_CONFIRM = 67;
	public static final int PAGO_RA_PAYMENT_STATUS = 68;
	
	//Satispay
	public static final int SATISPAY_PAYMENT_CREATE = 69;
	public static final int SATISPAY_PAYMENT_GET = 70;
	public static final int SATISPAY_PAYMENT_CANCEL = 71;
	
	/**
	 * 999 sits far above the sequential ids, so 72 to 998 remain free for new request types.
	 */
	public static final int RTB_ECHO = 999;
	
	
	/**
	 * The private constructor means the class is used only through its static constants.
	 */
	private RealTimeRequestRegistry() {
	}

}
