/*
 * Maps one day's value of a counting rule to the bonus_counting_usage table. The unique constraint
 * on config_id and day allows at most one row per rule and date. The service relies on this when
 * it looks up today's row or creates it.
 */
package de.melnoto.pcon.features.bonus.counter1;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.LocalDate;

@Entity
@Table(
        name = "bonus_counting_usage",
        schema = "control",
        uniqueConstraints = {
                @UniqueConstraint(columnNames = {"config_id", "day"})
        }
)
class BonCounter1UsageEntity {

    // The database generates this id on insert; it stays 0 until the entity is saved.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private int id;

    // Nullable column; the service creates new rows at 0 and then sets them or adds to them.
    @Column(name = "current_value")
    private Integer current;

    @Column(name = "day")
    private LocalDate date;

    // Many usage rows point to one rule through the config_id column, which is also part of the
    // unique key.
    @ManyToOne
    @JoinColumn(name = "config_id")
    private BonCounter1RuleEntity rule;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Integer getCurrent() {
        return current;
    }

    public void setCurrent(Integer current) {
        this.current = current;
    }

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    public BonCounter1RuleEntity getRule() {
        return rule;
    }

    public void setRule(BonCounter1RuleEntity rule) {
        this.rule = rule;
    }

}
