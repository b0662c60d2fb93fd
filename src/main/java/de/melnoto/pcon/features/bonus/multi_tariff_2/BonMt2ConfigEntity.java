package de.melnoto.pcon.features.bonus.multi_tariff_2;

import de.melnoto.pcon.model.zone.Zone;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapsId;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

/**
 * Holds zone-specific configuration for LPN multi tariff bonus 2.
 */
@Entity
@Table(name = "bonus_lpn_mt2_config", schema = "control")
class BonMt2ConfigEntity {

    /**
     * Configuration is 1:1 mapped on zone, thus this entity uses zone's key as identifier.
     */
    @Id
    private Integer id;

    /**
     * {@link Zone} in which the bonus is applied.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @MapsId
    @JoinColumn(name = "zone_id", nullable = false)
    private Zone zone;

    /**
     * How many times per day can the bonus be used by a license plate number.
     */
    @Column(name = "usagePerDay", nullable = false)
    private Integer usagePerDay;

    // getters and setters ----------------------------------------------------

    /**
     * Gets id.
     *
     * @return The entity's ID, equal to zone's ID.
     */
    public Integer getId() {
        return id;
    }

    /**
     * Gets zone.
     *
     * @return {@link Zone} in which the bonus is applied.
     */
    public Zone getZone() {
        return zone;
    }

    /**
     * Sets zone.
     *
     * @param zone {@link Zone} in which the bonus is applied.
     */
    public void setZone(Zone zone) {
        // The id has no setter. @MapsId copies the zone's key into it when the entity is
        // persisted, so the zone must be set before the first save.
        this.zone = zone;
    }

    /**
     * Gets usage per day.
     *
     * @return How many times per day can the bonus be used by a license plate.
     */
    public Integer getUsagePerDay() {
        // Stays null until set, although the column is declared not nullable. Converting a null
        // value to BonMt2ConfigDao throws a NullPointerException.
        return usagePerDay;
    }

    /**
     * Sets usage per day.
     *
     * @param usagePerDay How many times per day can the bonus be used by a license plate.
     */
    public void setUsagePerDay(Integer usagePerDay) {
        // The value is stored as given; no range is enforced here.
        this.usagePerDay = usagePerDay;
    }

}
