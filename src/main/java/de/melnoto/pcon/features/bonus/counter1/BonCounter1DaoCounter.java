/*
 * Counter DTO used both ways: built from a BonCounter1RuleEntity plus a current value for display,
 * or created empty and filled through setters from the UI's JSON.
 */
package de.melnoto.pcon.features.bonus.counter1;

/**
 * Counter as the UI reads and writes it, with today's current value.
 */
class BonCounter1DaoCounter {

    private Integer id;
    private String name;
    private Integer max;
    /**
     * Today's value; it is not checked against max here, so a value above max is kept as given.
     */
    private Integer current;

    /**
     * Needed for JSON deserialization.
     */
    public BonCounter1DaoCounter() {
    }

    public BonCounter1DaoCounter(Integer id, String name, Integer max, Integer current) {
        this.id = id;
        this.name = name;
        this.max = max;
        this.current = current;
    }

    /**
     * Id, name and maximum come from the rule, and the current value is passed in because the rule
     * holds only the maximum while daily values live in its usage rows.
     */
    public BonCounter1DaoCounter(BonCounter1RuleEntity rule, int current) {
        this(rule.getId(), rule.getName(), rule.getMax(), current);
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getMax() {
        return max;
    }

    public void setMax(Integer max) {
        this.max = max;
    }

    public Integer getCurrent() {
        return current;
    }

    public void setCurrent(Integer current) {
        this.current = current;
    }

}
