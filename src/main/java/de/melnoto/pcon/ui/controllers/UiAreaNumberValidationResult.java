/*
 * available is true exactly when the given lookup is empty, that is, when no matching area exists.
 */
package de.melnoto.pcon.ui.controllers;

import de.melnoto.pcon.model.Area;

import java.util.Optional;

class UiAreaNumberValidationResult {
    private boolean available;

    public UiAreaNumberValidationResult(Optional<Area> area) {
        this.available = area.isEmpty();
    }

    public boolean isAvailable() {
        return available;
    }

}
