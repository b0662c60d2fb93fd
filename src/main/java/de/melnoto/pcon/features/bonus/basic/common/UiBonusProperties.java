package de.melnoto.pcon.features.bonus.basic.common;

/**
 * Settings of a basic bonus as the UI reads and writes them: time in minutes, count of bonuses
 * per period and the Quartz reset pattern.
 */
public record UiBonusProperties(boolean enabled, Integer time, Integer count, String resetPattern) {
}
