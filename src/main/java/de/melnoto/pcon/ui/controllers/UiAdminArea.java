/*
 * Read-only row of the administrator's area list. The constructor copies id and name from the Area
 * and takes the PDM, zone and user counts and the membership flag as given by the caller. No
 * reference to the Area is kept, so later changes to the entity do not show up in the row.
 */
package de.melnoto.pcon.ui.controllers;

import de.melnoto.pcon.model.Area;

/**
 * UI Model for the view listing the configured areas for the administrator.
 * 
 */
class UiAdminArea {

    private int id;
    private String name;
    private int pdms;
    private int zones;
    private int users;
    private boolean member;

    public UiAdminArea(Area a, int pdms, int zones, int users, boolean member) {
        this.id = a.getId();
        this.name = a.getName();
        this.pdms = pdms;
        this.zones = zones;
        this.users = users;
        this.member = member;
    }

    @Override
    public String toString() {
        return "UiAdminArea [id=" + id + ", name=" + name + ", pdms=" + pdms + ", zones=" + zones
                + ", users=" + users + "]";
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPdms() {
        return pdms;
    }

    public int getZones() {
        return zones;
    }

    public int getUsers() {
        return users;
    }

    public boolean isMember() {
        return member;
    }

}
