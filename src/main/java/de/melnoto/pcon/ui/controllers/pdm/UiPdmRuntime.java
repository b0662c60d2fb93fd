/*
 * Mutable holder for a pdm's runtime snapshot: coin and banknote values as UiMoney lists, plus a
 * UiRuntimePower reading. Every field stays null until its setter runs, because the no-argument
 * constructor assigns nothing.
 */
package de.melnoto.pcon.ui.controllers.pdm;

import de.melnoto.pcon.ui.controllers.model.UiMoney;

import java.util.List;

class UiPdmRuntime {

    private List<UiMoney> coinValue;
    private List<UiMoney> banknoteValue;
    private UiRuntimePower power;

    public UiPdmRuntime() {
    }

    public List<UiMoney> getCoinValue() {
        return coinValue;
    }

    public void setCoinValue(List<UiMoney> coinValue) {
        this.coinValue = coinValue;
    }

    public List<UiMoney> getBanknoteValue() {
        return banknoteValue;
    }

    public void setBanknoteValue(List<UiMoney> banknoteValue) {
        this.banknoteValue = banknoteValue;
    }

    public UiRuntimePower getPower() {
        return power;
    }

    public void setPower(UiRuntimePower power) {
        this.power = power;
    }

}
