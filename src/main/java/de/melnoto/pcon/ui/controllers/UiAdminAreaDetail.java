/*
 * Detail view of one area for administrators. The constructor reads the area once and builds three
 * lists from it with Stream.toList: its PDMs, its users and its zones. Getters return these stored
 * lists.
 */
package de.melnoto.pcon.ui.controllers;

import de.melnoto.pcon.config.security.auth.KeycloakUserResolver;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.ui.controllers.model.UiPdm;
import de.melnoto.pcon.ui.controllers.model.UiUser;
import de.melnoto.pcon.ui.controllers.model.UiZone2;

import java.util.List;

class UiAdminAreaDetail {
    
    private Integer id;
    private String name;
    private List<UiPdm> pdms;
    private List<UiUser> users;
    private List<UiZone2> zones;

    /**
     * Maps the area with its PDMs, users and zones to the UI model.
     * @param area area to map
     * @param userReslover resolver of the area users
     */
    public UiAdminAreaDetail(Area area, KeycloakUserResolver userReslover) {
        this.id = area.getId();
        this.name = area.getName();
        // PDMs are collected through the area's zones, in zone order, so a PDM appears only if it
        // sits in one of those zones.
        this.pdms = area.getZones().stream()
            .flatMap(z -> z.getPdms().stream())
            .map(UiPdm::new)
            .toList();
        // Each area user goes through the resolver before wrapping, one resolve call per user.
        this.users = area.getUsers().stream()
            .map(u -> new UiUser(userReslover.resolve(u)))
            .toList();
        this.zones = area.getZones().stream()
            .map(UiZone2::new)
            .toList();
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<UiPdm> getPdms() {
        return pdms;
    }

    public List<UiUser> getUsers() {
        return users;
    }

    public List<UiZone2> getZones() {
        return zones;
    }


}
