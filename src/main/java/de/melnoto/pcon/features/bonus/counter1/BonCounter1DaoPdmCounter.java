/*
 * Carries one counter's name, maximum and current value in the shape used for real-time requests,
 * where the annotations put the maximum under "max" and the current value under "val". It is built
 * either from the service's counter view or from raw values, and the no-argument constructor
 * serves JSON binding.
 */
package de.melnoto.pcon.features.bonus.counter1;

import com.fasterxml.jackson.annotation.JsonProperty;

class BonCounter1DaoPdmCounter {

    private String name;
    @JsonProperty("max")
    private Integer maximum;
    @JsonProperty("val")
    private Integer current;

    public BonCounter1DaoPdmCounter () {
    }

    /**
     * Copies only name, max and current; the source counter's id is not carried over.
     */
    public BonCounter1DaoPdmCounter (BonCounter1DaoCounter daoCounter) {
        this.name = daoCounter.getName();
        this.maximum = daoCounter.getMax();
        this.current = daoCounter.getCurrent();
    }

    public BonCounter1DaoPdmCounter (String name, Integer max, Integer current) {
        this.name = name;
        this.maximum = max;
        this.current = current;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getMax() {
        return maximum;
    }

    public void setMax(Integer max) {
        this.maximum = max;
    }

    public Integer getCurrent() {
        return current;
    }

    public void setCurrent(Integer current) {
        this.current = current;
    }

}
