/*
 * Request and response body for the configuration endpoints. The default is disabled, with a
 * Quartz pattern firing daily at midnight.
 */
package de.melnoto.pcon.features.bonus.cumulative_time;

record BonCumulativeTimeUi(boolean enabled, String resetPattern) {
    public BonCumulativeTimeUi(BonCumulativeTimeEntity dbEntity) {
      this(dbEntity.getEnabled(), dbEntity.getRenewCron());
    }
    
    public static BonCumulativeTimeUi defaultValue() {
      return new BonCumulativeTimeUi(false, "0 0 0 ? * * *");
    }
}
