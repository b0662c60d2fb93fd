package de.melnoto.pcon.ui.controllers.model;

import de.melnoto.pcon.model.TariffInfo;

import java.util.Objects;

/**
 * A tariff as the UI filters offer it; built from null for "no tariff" (id and name null).
 * Equality is by tariff id, so a set holds each tariff once.
 */
public class UiTariffInfo {

    private final Integer id;

    private final String name;

    public UiTariffInfo(TariffInfo tariffInfo) {
        this.id = tariffInfo == null ? null : tariffInfo.getId();
        this.name = tariffInfo == null ? null : tariffInfo.getName();
    }

    public Integer getId() {
        return id;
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
        return this == obj || (obj instanceof UiTariffInfo other && Objects.equals(id, other.id));
    }
}
