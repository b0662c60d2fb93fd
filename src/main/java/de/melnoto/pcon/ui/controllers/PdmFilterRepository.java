/*
 * Builds JPA Criteria queries that return Pdm entities, always limited to the areas
 * SecurityService allows. findPdmsByInclusiveFilter narrows that set by the id sets of a
 * FilterPdmInclusive, and findBySelector parses a comma-separated selector string into id sets to
 * include and exclude. In both, the id conditions are ORed together and then ANDed with the area
 * limit, so no result lies outside the allowed areas.
 */
package de.melnoto.pcon.ui.controllers;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.config.security.auth.SecurityService;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.ui.controllers.model.filter.FilterPdmInclusive;

import jakarta.persistence.EntityManager;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class PdmFilterRepository {

    private final EntityManager entityManager;
    private final SecurityService securityService;

    public PdmFilterRepository(EntityManager entityManager, SecurityService securityService) {
        this.entityManager = entityManager;
        this.securityService = securityService;
    }

    @Transactional
    public List<Pdm> findPdmsByInclusiveFilter(FilterPdmInclusive filter) {
        List<Area> allowedAreas = securityService.findAreas();
        // With no allowed areas the method returns an empty list before any query is built.
        if (CollectionUtils.isEmpty(allowedAreas)) {
            return Collections.emptyList();
        }

        CriteriaBuilder cqBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<Pdm> cqQuery = cqBuilder.createQuery(Pdm.class);
        Root<Pdm> cqPdm = cqQuery.from(Pdm.class);
        // An inner join on zone, so devices without a zone are left out of this result.
        cqPdm.join("zone");

        Predicate where = cqPdm.get("zone").get("area").in(allowedAreas);

        // A null filter, or one with all three sets empty, returns every device in the allowed
        // areas.
        if (filter != null && (CollectionUtils.isNotEmpty(filter.getAreaIds())
                || CollectionUtils.isNotEmpty(filter.getZoneIds())
                || CollectionUtils.isNotEmpty(filter.getPdmIds()))) {

            // disjunction() starts as always false, so ORing each present set matches any of them.
            // Example: areaIds {1} and pdmIds {7} select devices in area 1 or with id 7, still
            // inside the allowed areas.
            Predicate locationFilter = cqBuilder.disjunction();
            if (CollectionUtils.isNotEmpty(filter.getAreaIds())) {
                locationFilter = cqBuilder.or(
                        locationFilter,
                        cqPdm.get("zone").get("area").get("id").in(filter.getAreaIds()));
            }

            if (CollectionUtils.isNotEmpty(filter.getZoneIds())) {
                locationFilter = cqBuilder.or(
                        locationFilter,
                        cqPdm.get("zone").get("id").in(filter.getZoneIds()));
            }

            if (CollectionUtils.isNotEmpty(filter.getPdmIds())) {
                locationFilter = cqBuilder.or(
                        locationFilter,
                        cqPdm.get("id").in(filter.getPdmIds()));
            }

            where = cqBuilder.and(where, locationFilter);
        }

        cqQuery.where(where);

        List<Pdm> filteredPdms = entityManager.createQuery(cqQuery).getResultList();
        // An empty result is handed back as the immutable List.of().
        if (filteredPdms.isEmpty()) {
            return List.of();
        }

        return filteredPdms;
    }

    /**
     * Tokens: aN is area N, zN zone N, uN unassigned devices in area N; a positive number includes
     * that device, and zero or a negative number excludes the device with its absolute value.
     * Example: a3,z5,12,-40 includes area 3, zone 5 and device 12, then removes device 40.
     */
    @Transactional
    public List<Pdm> findBySelector(String selector, KcUser user) {

        LinkedList<Integer> areas = new LinkedList<>();
        LinkedList<Integer> zones = new LinkedList<>();
        LinkedList<Integer> pdms = new LinkedList<>();
        LinkedList<Integer> unassignedInAreas = new LinkedList<>();
        LinkedList<Integer> unselectedPmds = new LinkedList<>();
        // A null selector becomes empty and yields no tokens. Prefixes are case-sensitive, tokens
        // with other prefixes are skipped, and a prefixed token with a non-integer rest such as ax
        // makes Integer.parseInt throw NumberFormatException.
        String[] selectorTokens = StringUtils.split(StringUtils.defaultString(selector), ',');

        for (String token : selectorTokens) {

            if (Strings.CS.startsWith(token, "a")) {
                areas.add(Integer.parseInt(token.substring(1)));

            } else if (Strings.CS.startsWith(token, "z")) {
                zones.add(Integer.parseInt(token.substring(1)));

            } else if (Strings.CS.startsWith(token, "u")) {
                unassignedInAreas.add(Integer.parseInt(token.substring(1)));

            } else if (NumberUtils.isCreatable(token)) {
                int pdmId = Integer.parseInt(token);

                if (pdmId > 0) {
                    pdms.add(pdmId);

                } else {
                    // Zero lands here as well and is stored as 0.
                    unselectedPmds.add(pdmId * -1);
                }
            }
        }

        Collection<Area> allowedAreas = securityService.findAreas(user);

        CriteriaBuilder cqBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<Pdm> cqQuery = cqBuilder.createQuery(Pdm.class);
        Root<Pdm> cqPdm = cqQuery.from(Pdm.class);

        Predicate where = cqPdm.get("zone").get("area").in(allowedAreas);

        Predicate inclusionPredicate = cqBuilder.disjunction();
        // The flag records whether any inclusion set was given; with none, the always-false
        // disjunction is left out, so only the area limit and exclusions apply.
        boolean isInclusionPredicateUsed = false;
        if (CollectionUtils.isNotEmpty(areas)) {
            inclusionPredicate = cqBuilder.or(
                    inclusionPredicate,
                    cqPdm.get("zone").get("area").get("id").in(areas));
            isInclusionPredicateUsed = true;
        }

        if (CollectionUtils.isNotEmpty(zones)) {
            inclusionPredicate = cqBuilder.or(
                    inclusionPredicate,
                    cqPdm.get("zone").get("id").in(zones));
            isInclusionPredicateUsed = true;
        }

        if (CollectionUtils.isNotEmpty(pdms)) {
            inclusionPredicate = cqBuilder.or(
                    inclusionPredicate,
                    cqPdm.get("id").in(pdms));
            isInclusionPredicateUsed = true;
        }

        if (CollectionUtils.isNotEmpty(unassignedInAreas)) {
            inclusionPredicate = cqBuilder.or(
                    inclusionPredicate,
                    cqBuilder.and(
                            cqPdm.get("zone").get("area").get("id").in(unassignedInAreas),
                            cqPdm.get("zone").isNull()));
            isInclusionPredicateUsed = true;
        }

        if (isInclusionPredicateUsed) {
            where = cqBuilder.and(where, inclusionPredicate);
        }

        // Exclusions are ANDed last, so they win over any inclusion: a3,-40 returns area 3 without
        // device 40.
        if (CollectionUtils.isNotEmpty(unselectedPmds)) {
            where = cqBuilder.and(
                    where,
                    cqBuilder.not(cqPdm.get("id").in(unselectedPmds)));
        }

        cqQuery.where(where);

        return entityManager.createQuery(cqQuery).getResultList();
    }

    @Transactional
    public List<Pdm> findBySelector(String selector) {
        // Uses the current user from SecurityService for the area limit.
        return findBySelector(selector, securityService.currentUser());
    }

}
