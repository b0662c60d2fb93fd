package de.melnoto.pcon.ui.controllers.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.model.Pdm;

import java.util.Objects;

/**
 * A PDM as the UI lists it. Equality is by PDM id, so a set holds each PDM once.
 */
public class UiPdm {

    private final Integer id;

    @JsonProperty("nr")
    private final Integer number;

    private final String name;

    public UiPdm(Pdm pdm) {
        this.id = pdm.getId();
        this.number = pdm.getNumber();
        this.name = pdm.getName();
    }

    public Integer getId() {
        return id;
    }

    public Integer getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || (obj instanceof UiPdm other && Objects.equals(id, other.id));
    }
}
