package de.melnoto.pcon.features.bonus.counter1;

/**
 * Increment of one named counter, sent by a PDM.
 */
class BonCounter1DaoPdmIncrement {

    private String name;
    private int increment;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIncrement() {
        return increment;
    }

    public void setIncrement(int increment) {
        this.increment = increment;
    }

}
