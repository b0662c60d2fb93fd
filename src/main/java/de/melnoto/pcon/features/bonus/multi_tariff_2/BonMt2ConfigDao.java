package de.melnoto.pcon.features.bonus.multi_tariff_2;

/**
 * LPN multi tariff 2 bonus configuration records.
 *
 * @param maxUsagePerDay Maximum bonus usages allowed in a day.
 */
record BonMt2ConfigDao(int maxUsagePerDay) {

    /**
     * Constructor for the DAO.
     *
     * @param c Entity to convert to DAO.
     */
    public BonMt2ConfigDao(BonMt2ConfigEntity c) {
        // usagePerDay is an Integer, so a null stored value would fail unboxing here with a
        // NullPointerException.
        this(c.getUsagePerDay());
    }

    /**
     * Creates a default LPN multi tariff 2 bonus configuration.
     *
     * @return LPN multi tariff 2 bonus configuration with maximal usage per day set to default value.
     */
    public static BonMt2ConfigDao createDefault() {
        // Used when a zone has no stored configuration: one bonus use per day.
        return new BonMt2ConfigDao(1);
    }
}
