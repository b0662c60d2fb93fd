package de.melnoto.pcon.features.bonus.counter1;

/**
 * New value of today's counter, sent by the UI.
 */
class BonCounter1DaoCounterValue {

    private Integer id;
    private Integer value;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

}
