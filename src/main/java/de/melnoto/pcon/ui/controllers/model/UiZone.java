/*
 * Presents a Zone to the UI in two shapes. UiZone nests the zone's name, description, color and
 * enforcement mode in a Properties object serialized under "props", plus an optional nested
 * UiArea. UiPermitExtensionOptions turns PermitExtensionOptions into tolerance, penalty and limits
 * groups with durations in whole minutes, or builds a fixed default set. The entity-based
 * constructors copy values once, while the no-argument constructors and setters leave the fields
 * for a JSON reader or caller to fill. The inner option groups are plain mutable holders that the
 * enclosing class writes directly.
 */
package de.melnoto.pcon.ui.controllers.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.model.zone.EnforcementMode;
import de.melnoto.pcon.model.zone.PermitExtensionOptions;
import de.melnoto.pcon.model.zone.Zone;

import java.math.BigDecimal;
import java.time.Duration;

/**
 * Zone of a user.
 */
public class UiZone {

    /** Unique identifier of the zone. */
    private int id;

    /** Zone properties. */
    @JsonProperty("props")
    private Properties properties;

    /** Area, if zone is assigned to one. */
    private UiArea area;

    /**
     * Lets a JSON reader or caller build the zone through the setters; id stays 0, and properties
     * and area stay null until set.
     */
    public UiZone() { }

    public UiZone(Zone z) {
        this.id = z.getId();
        this.properties = new Properties(z);
        // The area stays null when the zone has none.
        if (z.getArea() != null) {
            this.area = new UiArea(z.getArea());
        }
    }

    /**
     * With simple true the area is left out even when the zone has one, giving only id and
     * properties; with simple false this behaves like the one-argument constructor.
     */
    public UiZone(Zone z, boolean simple) {
        this.id = z.getId();
        this.properties = new Properties(z);
        if (!simple && z.getArea() != null) {
            this.area = new UiArea(z.getArea());
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public UiArea getArea() {
        return area;
    }

    public void setArea(UiArea area) {
        this.area = area;
    }

    /**
     * Zone attributes grouped apart from id and area, serialized under the "props" key of the
     * enclosing zone.
     */
    public static class Properties {

        /** Name of zone. */
        private String name;

        /** Short description of the zone. */
        private String description;

        /** Zone color. */
        private String color;

        /** Enforcement mode of PDMs of this zone. */
        @JsonProperty("enforcement")
        private EnforcementMode enforcementMode;

        public Properties() { }

        public Properties(Zone z) {
            this.name = z.getName();
            this.description = z.getDescription();
            this.color = z.getColor();
            this.enforcementMode = z.getEnforcementMode();
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public EnforcementMode getEnforcementMode() {
            return enforcementMode;
        }

        public void setEnforcementMode(EnforcementMode enforcementMode) {
            this.enforcementMode = enforcementMode;
        }

    }

    public static class UiPermitExtensionOptions {

        /**
         * Whether permit extension is on; copied from the source options, and false in the
         * defaults.
         */
        private boolean enabled;

        private Tolerance tolerance;

        private Penalty penalty;

        private Limits limits;

        public UiPermitExtensionOptions() {}

        /**
         * Each Duration is cut to whole minutes by toMinutes and then cast to int, so a tolerance
         * of 90 seconds becomes 1. The three durations must be non-null, because toMinutes is
         * called on each of them. Prices and the permit count are copied as given.
         */
        public UiPermitExtensionOptions(PermitExtensionOptions ext) {
            var tol = new Tolerance();
            tol.duration = (int) ext.getToleranceTime().toMinutes();

            var pen = new Penalty();
            pen.duration = (int) ext.getPenaltyTime().toMinutes();
            pen.price = ext.getPenaltyValue();

            var lim = new Limits();
            lim.duration = (int) ext.getMaxDuration().toMinutes();
            lim.price = ext.getMaxPrice();
            lim.count = ext.getMaxPermits();

            this.tolerance = tol;
            this.penalty = pen;
            this.limits = lim;
            this.enabled = ext.isEnabled();
        }

        /**
         * Fixed defaults with extension disabled: tolerance of 15 minutes, penalty of 240 minutes
         * (4 hours) at price 5, and limits of 43200 minutes (30 days), price 99999 and 999
         * permits.
         */
        public static UiPermitExtensionOptions makeDefault() {
            var o = new UiPermitExtensionOptions();

            var tol = new Tolerance();
            tol.duration = (int) Duration.ofMinutes(15).toMinutes();

            var pen = new Penalty();
            pen.duration = (int) Duration.ofHours(4).toMinutes();
            pen.price = BigDecimal.valueOf(5);

            var lim = new Limits();
            lim.duration = (int) Duration.ofDays(30).toMinutes();
            lim.price = BigDecimal.valueOf(99999);
            lim.count = 999;

            o.tolerance = tol;
            o.penalty = pen;
            o.limits = lim;
            o.enabled = false;

            return o;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public Tolerance getTolerance() {
            return tolerance;
        }

        public void setTolerance(Tolerance tolerance) {
            this.tolerance = tolerance;
        }

        public Penalty getPenalty() {
            return penalty;
        }

        public void setPenalty(Penalty penalty) {
            this.penalty = penalty;
        }

        public Limits getLimits() {
            return limits;
        }

        public void setLimits(Limits limits) {
            this.limits = limits;
        }

        /**
         * Tolerance duration in minutes, filled from getToleranceTime, or 15 in the defaults.
         */
        public static class Tolerance {
            private int duration;
            public int getDuration() {
                return duration;
            }
            public void setDuration(int duration) {
                this.duration = duration;
            }
        }

        /**
         * Penalty duration in minutes from getPenaltyTime, and price from getPenaltyValue.
         */
        public static class Penalty {
            private int duration;
            private BigDecimal price;
            public int getDuration() {
                return duration;
            }
            public void setDuration(int duration) {
                this.duration = duration;
            }
            public BigDecimal getPrice() {
                return price;
            }
            public void setPrice(BigDecimal price) {
                this.price = price;
            }
        }

        /**
         * Maximum duration in minutes, maximum price and maximum permit count, taken from
         * getMaxDuration, getMaxPrice and getMaxPermits.
         */
        public static class Limits {
            private int duration;
            private BigDecimal price;
            private int count;
            public int getDuration() {
                return duration;
            }
            public void setDuration(int duration) {
                this.duration = duration;
            }
            public BigDecimal getPrice() {
                return price;
            }
            public void setPrice(BigDecimal price) {
                this.price = price;
            }
            public int getCount() {
                return count;
            }
            public void setCount(int count) {
                this.count = count;
            }
        }

    }

}
