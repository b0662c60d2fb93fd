/*
 * Catalogues every kind of real time request as a constant with a numeric id, the feature it
 * belongs to and a short operation label. The id is what callers match on.
 * RealTimeRequestRegisterService picks the implementation to run by comparing each
 * implementation's req().id() with the incoming request number. It also refuses to start when two
 * implementations report the same id. description() joins the feature's company and feature names
 * with the operation label into the text used in log lines and in duplicate-registration errors.
 */
package de.melnoto.pcon.core.real_time_request;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("java:S115")
public enum RealTimeRequestId {
	BONUS_BEE_DO(1, RealTimeRequestFeature.BONUS_BEE, "Not used"),
	RTB_ID_CARD_NUMBER(2, RealTimeRequestFeature.RTB_ID_BONUS, "ID bonus, find one"),
	RTB_EXTENSIBLE_PARKING_PERMITS_LITS_LPN(3, RealTimeRequestFeature.RTB_EXTENSIBLE_PARKING,
			"Parking permits for extension (LPN)"),
	RTB_EXTENSIBLE_PARKING_PERMITS_LITS_PSN(5, RealTimeRequestFeature.RTB_EXTENSIBLE_PARKING, "Parking permits (PSN)"),
	RTB_BONUS_DISPOSABLE_OFFER(10, RealTimeRequestFeature.RTB_DISPOSABLE, "Request"),
	RTB_BONUS_DISPOSABLE_USED(11, RealTimeRequestFeature.RTB_DISPOSABLE, "Use"),
	RTB_MULTI_TARIFF_1_OFFER_LPN(12, RealTimeRequestFeature.RTB_MULTI_TARIFF_1, "Offer (LPN)"),
	RTB_MULTI_TARIFF_1_USED_LPN(13, RealTimeRequestFeature.RTB_MULTI_TARIFF_1, "Use (LPN)"),
	RTB_MULTI_TARIFF_1_OFFER_PSN(14, RealTimeRequestFeature.RTB_MULTI_TARIFF_1, "Offer (PSN)"),
	RTB_MULTI_TARIFF_1_USED_PSN(15, RealTimeRequestFeature.RTB_MULTI_TARIFF_1, "Use (PSN)"),
	/**
	 * Labels repeat across constants, for example "Provide" here and on RTB_BASIC2_OFFER_LPN, so
	 * only description(), with its feature prefix, tells them apart in logs.
	 */
	RTB_BASIC1_OFFER_LPN(16, RealTimeRequestFeature.RTB_BASIC_1, "Provide"),
	RTB_BASIC1_USED_LPN(17, RealTimeRequestFeature.RTB_BASIC_1, "Consume"),
	WES_OFFER(18, RealTimeRequestFeature.WES, "Offer"),
	WES_USED(19, RealTimeRequestFeature.WES, "Consume"),
	RTB_BASIC2_OFFER_LPN(20, RealTimeRequestFeature.RTB_BASIC_2, "Provide"),
	RTB_BASIC2_USED_LPN(21, RealTimeRequestFeature.RTB_BASIC_2, "Consume"),
	BB_BALANCE(22, RealTimeRequestFeature.BRAIN_BEHIND, "Accounts"),
	BB_PAY(23, RealTimeRequestFeature.BRAIN_BEHIND, "Payment"),
	FERATEL_KWC01_CHECK_CARD(24, RealTimeRequestFeature.FERATEL_KWC01, "Card check"),
	RTB_MULTI_TARIFF_2_OFFER_LPN(25, RealTimeRequestFeature.RTB_MULTI_TARIFF_2, "Offer"),
	RTB_MULTI_TARIFF_2_USED_LPN(26, RealTimeRequestFeature.RTB_MULTI_TARIFF_2, "Use"),
	RTB_MULTI_TARIFF_2_EXTEND_LPN(27, RealTimeRequestFeature.RTB_MULTI_TARIFF_2, "Extend"),
	RTB_COUNTING_LIST(28, RealTimeRequestFeature.RTB_COUNTING, "List"),
	RTB_COUNTING_INCREMENT(29, RealTimeRequestFeature.RTB_COUNTING, "Increment"),
	RTB_USER_FILE_TRANSFER_RECEIVE(30, RealTimeRequestFeature.RTB_FILE_TRANSFER, "User data part"),
	BB_SERVICE(31, RealTimeRequestFeature.BRAIN_BEHIND, "QR code"),
	RTB_TICKET_INFO(32, RealTimeRequestFeature.RTB_VERIFY_TICKET, "Verify ticket"),
	RTB_GATE_ADD_TICKET(33, RealTimeRequestFeature.RTB_GATE, "Add ticket"),
	RTB_GATE_DELETE_TICKET(34, RealTimeRequestFeature.RTB_GATE, "Delete ticket"),
	RTB_GATE_COUNT_TICKETS(35, RealTimeRequestFeature.RTB_GATE, "Count tickets"),
	RTB_GATE_READ_TICKET(36, RealTimeRequestFeature.RTB_GATE, "Read ticket"),
	RTB_GATE_LIST_TICKETS(37, RealTimeRequestFeature.RTB_GATE, "List tickets"),
	HKS_CATALOG(38, RealTimeRequestFeature.HKS, "HKS, Catalog"),
	HKS_SELL_CART(39, RealTimeRequestFeature.HKS, "HKS, Sell cart"),
	HKS_CANCEL_RECEIPT(40, RealTimeRequestFeature.HKS, "Cancel receipt"),
	RTB_BONUS_CUMULATIVE_TIME(41, RealTimeRequestFeature.RTB_CUMULATIVE_TIME, "Cumulative time"),
	EASY_PARK_PREVIOUS_PARKING(42, RealTimeRequestFeature.EASY_PARK, "Previous parking"),
	ONE_CARD_LOGIN(43, RealTimeRequestFeature.ONE_CARD, "Login"),
	ONE_CARD_LOGOUT(44, RealTimeRequestFeature.ONE_CARD, "Logout"),
	ONE_CARD_PRE_INIT(45, RealTimeRequestFeature.ONE_CARD, "Init"),
	ONE_CARD_PRE_CANCEL(46, RealTimeRequestFeature.ONE_CARD, "Cancel"),
	ONE_CARD_INQUIRY_BALANCE(47, RealTimeRequestFeature.ONE_CARD, "Inquiry balance"),
	ONE_CARD_VEND_MONEY(48, RealTimeRequestFeature.ONE_CARD, "Vend money"),
	ONE_CARD_TRANSACTION_RESULT(49, RealTimeRequestFeature.ONE_CARD, "Transaction result"),
	RTB_BONUS_ID_CARD_LIST_TYPES(50, RealTimeRequestFeature.RTB_ID_BONUS, "List types"),
	RTB_BONUS_ID_CARD_FIND_KEY_IN_TYPES(51, RealTimeRequestFeature.RTB_ID_BONUS, "Find key in types"),
	RTB_BONUS_ID_CARD_RECORD_USAGE(52, RealTimeRequestFeature.RTB_ID_BONUS, "Record usage"),
	RAO_ARTICLE_LIST_OLD(54, RealTimeRequestFeature.RAO1, "Article list (OLD)"),
	RAO_INIT_SALE(55, RealTimeRequestFeature.RAO1, "Init sale"),
	RAO_CONFIRM_SALE(56, RealTimeRequestFeature.RAO1, "Confirm sale"),
	RAO_ABORT_SALE(57, RealTimeRequestFeature.RAO1, "Abort sale"),
	RAO_CANCEL_SALE(58, RealTimeRequestFeature.RAO1, "Cancel sale"),
	AWC_SCAN(59, RealTimeRequestFeature.AWC, "Scan card"),
	RAO_ARTICLE_FOR_AUTHORIZATION_INDEX(60, RealTimeRequestFeature.RAO1, "Article for authorization, index"),
	RAO_COMPANY_LIST(61, RealTimeRequestFeature.RAO1, "List companies"),
	RAO_ARTICLE_LIST(62, RealTimeRequestFeature.RAO1, "List articles"),
	RAO_PBA_ZONES(63, RealTimeRequestFeature.RAO1, "Pay by amount / list zones"),
	RAO_PBA_CALCULATE(64, RealTimeRequestFeature.RAO1, "Pay by amount / calculate"),
	RAO_PBA_CONFIRM(65, RealTimeRequestFeature.RAO1, "Pay by amount / confirm"),
	SATISPAY_PAYMENT_CREATE(69, RealTimeRequestFeature.SATISPAY, "Create payment"),
	SATISPAY_PAYMENT_GET(70, RealTimeRequestFeature.SATISPAY, "Payment info"),
	SATISPAY_PAYMENT_CANCEL(71, RealTimeRequestFeature.SATISPAY, "Cancel payment"),
	PAYZEE_CONDITIONS(72, RealTimeRequestFeature.PAYZEE, "Conditions"),
	PAYZEE_PAYMENT(73, RealTimeRequestFeature.PAYZEE, "Payment"),
	TRANZILA_PAY(74, RealTimeRequestFeature.TRANZILA, "Pay"),
	TRANZILA_REVERSE_PAY(75, RealTimeRequestFeature.TRANZILA, "Reverse pay"),
	PAGO_PA_INIT(76, RealTimeRequestFeature.PAGO_PA, "Initialize payment"),
	PAGO_PA_CONFIRM(77, RealTimeRequestFeature.PAGO_PA, "Confirm payment"),
	PAGO_PA_PAYMENT_STATUS(78, RealTimeRequestFeature.PAGO_PA, "Payment status"),
	PAGO_PA_PAYMENT_RECEIPT(79, RealTimeRequestFeature.PAGO_PA, "Receipt"),
	PAYZEE_PAYMENT_ON_STREET(80, RealTimeRequestFeature.PAYZEE, "On street payment"),
	IPC_PAYMENT_REGISTER(81, RealTimeRequestFeature.IPC, "Register payment"),
	SMART_PARKING_REGISTER(85, RealTimeRequestFeature.SMART_PARKING, "Register payment"),
	FERATEL_KBC01_OFFER_BONUS(90, RealTimeRequestFeature.FERATEL_KBC01, "Offer bonus"),
	FERATEL_KBC01_USE_CARD(91, RealTimeRequestFeature.FERATEL_KBC01, "Use card"),
	RAO2_ARTICLE_LIST(92, RealTimeRequestFeature.RAO2, "List articles"),
	RAO2_PAY_ARTICLE(93, RealTimeRequestFeature.RAO2, "Sell article"),
	RAO2_PENALTY_LIST(94, RealTimeRequestFeature.RAO2, "List penalties"),
	RAO2_PENALTY_SELL(95, RealTimeRequestFeature.RAO2, "Sell penalty"),
	RAO2_INVOICE_LINK(96, RealTimeRequestFeature.RAO2, "Invoice link"),
	SCS_OPTIONS(100, RealTimeRequestFeature.SCS, "Payment, options"),
	SCS_PAYMENT_OFFER(101, RealTimeRequestFeature.SCS, "Payment, offer"),
	SCS_PAYMENT_CONFIRM(102, RealTimeRequestFeature.SCS, "Payment, confirm"),
	SCS_PAYMENT_LINK_CREATE(103, RealTimeRequestFeature.SCS, "Payment link, create"),
	SCS_PAYMENT_LINK_STATUS(104, RealTimeRequestFeature.SCS, "Payment link, status"),
	SCS_HEARTBEAT(105, RealTimeRequestFeature.SCS, "Heartbeat"),
	/**
	 * RTB_ECHO belongs to the plain RTB feature rather than to one of the RTB_ sub-features.
	 */
	RTB_ECHO(999, RealTimeRequestFeature.RTB, "Echo");

	/**
	 * Compared with the incoming request number when an implementation is looked up, so it must
	 * stay stable and distinct across constants.
	 */
	private final int id;
	/**
	 * Short label for the step within the feature. It comes from the constructor's third argument,
	 * not from the feature.
	 */
	private final String operation;
	private final RealTimeRequestFeature feature;

	/**
	 * Create new enum value.
	 *
	 * @param newId       The unique integer identifying this request. Should match
	 *                    <i>REQ</i> of PDM.
	 * @param operation   The feature this request belongs to.
	 * @param description The name of this operation.
	 */
	RealTimeRequestId(int newId, RealTimeRequestFeature operation, String description) {
		this.id = newId;
		// The constructor's second argument is the feature and its third is the label, so
		// parameter and field names cross over here: description is stored in operation, and
		// operation is stored in feature.
		this.operation = description;
		this.feature = operation;
	}

	public int id() {
		return id;
	}

	/**
	 * Appends the company, a pipe, then the feature name and a comma only when the feature name is
	 * not blank, then the operation label. With company() giving "Shop" and feature() giving
	 * "Gate", RTB_GATE_ADD_TICKET yields "Shop|Gate,Add ticket". With a null, empty or
	 * whitespace-only feature name it yields "Shop|Add ticket".
	 */
	public String description() {
		// 50 is only an initial capacity; longer results grow the buffer.
		StringBuilder sb = new StringBuilder(50);
		sb.append(feature.company());
		sb.append("|");
		if (StringUtils.isNotBlank(feature.feature())) {
			sb.append(feature.feature());
			sb.append(",");
		}
		sb.append(this.operation);
		return sb.toString();
	}

	/**
	 * Returns the feature given at construction; the company and feature names that description()
	 * uses are read through this object.
	 */
	public RealTimeRequestFeature featue() {
		return this.feature;
	}

	public String operation() {
		return this.operation;
	}

}
