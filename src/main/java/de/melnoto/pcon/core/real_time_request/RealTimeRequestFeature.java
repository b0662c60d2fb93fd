package de.melnoto.pcon.core.real_time_request;

/**
 * Represents an RTB Feature (or Module) that Real Time Request Implementations
 * belong to. If not associated with RTB - the RTR has to declare it.
 */
public enum RealTimeRequestFeature {
    /**
     * Company and feature names are not unique; several constants share "RTB" or "Feratel".
     * Identify a feature by the constant itself. An empty feature string means the company as a
     * whole.
     */
    AWC("Alg\u00e4u Walser Card", ""),
    BONUS_BEE("Bonus bee", ""),
    BRAIN_BEHIND("Brain behind", ""),
    EASY_PARK("Easy park", ""),
    FERATEL_KWC01("Feratel", "KWC01"),
    FERATEL_KBC01("Feratel", "KBC01"),
    HKS("HKS", ""),
    ONE_CARD("One card", ""),
    PAGO_PA("Pago PA", ""),
    PAYZEE("Payzee", ""),
    RAO1("RAO", "1st API"),
    RAO2("RAO", "2nd API"),
    RTB("RTB", ""),
    RTB_BASIC_1("RTB", "Basic bonus 1"),
    RTB_BASIC_2("RTB", "Basic bonus 2"),
    RTB_COUNTING("RTB", "Counting bonus"),
    RTB_CUMULATIVE_TIME("RTB", "Cumulative time"),
    RTB_DISPOSABLE("RTB", "Disposable bonus"),
    RTB_EXTENSIBLE_PARKING("RTB", "Cumulative time"),
    RTB_FILE_TRANSFER("RTB", "File transfer"),
    RTB_GATE("RTB", "Gate"),
    RTB_ID_BONUS("RTB", "ID card"),
    RTB_MULTI_TARIFF_1("RTB", "Multi tariff 1"),
    RTB_MULTI_TARIFF_2("RTB", "Multi tariff 2"),
    RTB_VERIFY_TICKET("RTB", "Verify ticket"),
    SATISPAY("SatisPay", ""),
    TRANZILA("Tranzila", ""),
    WES("WES", ""),

    SMART_PARKING("Smart parking", ""),

    IPC("Informacijso projektantski centar", ""),
    SCS("Smart parking system", "")
    ;

    private final String company;
    private final String feature;

    private RealTimeRequestFeature(String company, String feature) {
        this.company = company;
        this.feature = feature;
    }

    /**
     * Company of this feature. Corresponds to OP company where possible.
     */
    public String company() {
        return company;
    }

    /**
     * Name of this feature. Corresponds to OP feature where possible.
     */
    public String feature() {
        return feature;
    }
}
