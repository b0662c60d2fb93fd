/*
 * Builds JPA Criteria queries over Clearing rows for a given set of Pdm entries and a time window
 * taken from a ClearingRequest, with an optional payment type filter. findClearings returns one
 * sorted page as a SimpleSlice, countClearings counts every matching row, and streamClearings
 * yields all matches newest first. All three use makePredicate, so the page, the count and the
 * stream agree on which rows match. Only the paged query builds joins, which it needs to sort on
 * pdm or area columns.
 */
package de.melnoto.pcon.ui.controllers.logbooks;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.Pdm_;
import de.melnoto.pcon.model.clearing.Clearing;
import de.melnoto.pcon.model.clearing.Clearing_;
import de.melnoto.pcon.model.zone.Zone;
import de.melnoto.pcon.model.zone.Zone_;
import de.melnoto.pcon.ui.data_tables.ClearingRequest;
import de.melnoto.pcon.ui.data_tables.DataTableOrder;
import de.melnoto.pcon.ui.data_tables.LogbookDataTableRequest;
import de.melnoto.pcontrol.ui.controller.UiConvertHelper;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class LogbookClearingRepository {

    @Autowired
    private EntityManager entityManager;

    @Transactional(readOnly = true)
    public SimpleSlice<Clearing> findClearings(
            Collection<Pdm> pdms,
            ClearingRequest filter) {

        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<Clearing>  criteriaQuery = criteriaBuilder.createQuery(Clearing.class);

        Root<Clearing> root = criteriaQuery.from(Clearing.class);

        // The joins must exist before makeOrder2 runs, since sort paths such as "pdm.id" resolve
        // against them; being inner joins, they also drop any clearing whose pdm lacks a zone or
        // whose zone lacks an area.
        var joins = makeJoins(root);

        Predicate predicate = makePredicate(criteriaBuilder, root, pdms, filter);

        List<Order> order = makeOrder2(criteriaBuilder, root, joins, filter);

        // Bundle query

        criteriaQuery
                .select(root)
                .where(predicate)
                .orderBy(order);

        TypedQuery<Clearing> query = entityManager.createQuery(criteriaQuery);

        // Start is a row offset, not a page number: start 50 with length 25 reads rows 51 to 76.
        query.setFirstResult(filter.getStart());

        // We request one more element to detect if there are more.
        query.setMaxResults(filter.getLength() + 1);

        List<Clearing> result = query.getResultList();

        // The list may hold length + 1 rows, e.g. 26 for length 25, and SimpleSlice receives the
        // real page size next to it.
        return new SimpleSlice<>(result, filter.getLength());
    }

    /**
     * Uses the same predicate as findClearings but no joins or ordering, since only the number of
     * matching rows is needed.
     */
    public Long countClearings(Collection<Pdm> pdms, ClearingRequest filter) {
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<Long> countQuery = criteriaBuilder.createQuery(Long.class);

        Root<Clearing> root = countQuery.from(Clearing.class);

        Predicate predicate = makePredicate(criteriaBuilder, root, pdms, filter);

        countQuery.select(criteriaBuilder.count(root)).where(predicate);

        return entityManager.createQuery(countQuery)
                .getSingleResult();
    }

    /**
     * The stream reads rows lazily from an open result, so the caller should consume and close it.
     */
    @Transactional(readOnly = true)
    public Stream<Clearing> streamClearings(
            Collection<Pdm> pdms,
            ClearingRequest filter) {

        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<Clearing>  criteriaQuery = criteriaBuilder.createQuery(Clearing.class);

        Root<Clearing> root = criteriaQuery.from(Clearing.class);

        Predicate predicate = makePredicate(criteriaBuilder, root, pdms, filter);

        // Fixed order, newest first.
        Order order = criteriaBuilder.desc(root.get(Clearing_.pdmTime));

        criteriaQuery
                .select(root)
                .where(predicate)
                .orderBy(order);

        // The fetch size hint asks the JDBC driver for up to 10000 rows per round trip instead of
        // loading the whole result at once.
        return entityManager.createQuery(criteriaQuery)
                .setHint("org.hibernate.fetchSize", "10000")
                .getResultStream();
    }

    private Predicate makePredicate(
            CriteriaBuilder criteriaBuilder,
            Root<Clearing> root,
            Collection<Pdm> pdms,
            ClearingRequest filter) {

        List<Predicate> predicateList = new LinkedList<>();

        predicateList.add(root.get(Clearing_.pdm).in(pdms));

        // Together with the next predicate this forms a half-open window: a clearing stamped
        // exactly at the "to" time is left out, so adjacent windows never count it twice.
        predicateList.add(criteriaBuilder
                .greaterThanOrEqualTo(root.get(Clearing_.pdmTime),
                        filter.makeOffsetTimeFrom()));

        predicateList.add(criteriaBuilder
                .lessThan(root.get(Clearing_.pdmTime),
                        filter.makeOffsetTimeTo()));

        // A null or empty payment type list means no restriction, so every payment type matches.
        if (CollectionUtils.isNotEmpty(filter.getPaymentTypes())) {
            predicateList.add(root.get(Clearing_.paymentType)
                    .in(UiConvertHelper.convertPaymentTypes(filter.getPaymentTypes())));
        }

        // All collected conditions must hold at once.
        return criteriaBuilder
                .and(predicateList.toArray(new Predicate[0]));
    }

    private ClearingLogbookJoins makeJoins(Root<Clearing> root) {
        Join<Clearing, Pdm> pdmJoin = root.join(Clearing_.pdm, JoinType.INNER);

        Join<Zone, Area> areaJoin = pdmJoin
                .join(Pdm_.zone, JoinType.INNER)
                .join(Zone_.area, JoinType.INNER);

        return new ClearingLogbookJoins(pdmJoin, areaJoin);
    }

    private List<Order> makeOrder2(CriteriaBuilder cb,
            Root<Clearing> root,
            ClearingLogbookJoins joins,
            LogbookDataTableRequest filter) {

        LinkedList<Order> orders = new LinkedList<>();
        // Rules are applied in the order the request lists them, so the first rule is the main
        // sort key and later ones only break ties.
        for (DataTableOrder dtOrderRule : filter.getOrder()) {

            // Column name is either a plain property or "join.property", e.g. "pdm.id".
            String fullProperty = filter.getColumns().get(dtOrderRule.column()).getName();
            // Splitting drops empty tokens: "pdm.id" gives ["pdm", "id"], while "pdmTime" gives
            // one part and is read from the Clearing root; parts after the second are ignored.
            String[] propertyParts = StringUtils.split(fullProperty, ".");

            Path<Object> path;

            if (propertyParts.length == 1){
                path = root.get(propertyParts[0]);
            } else {
                String mainProp = propertyParts[0];
                String subProp = propertyParts[1];
                Path subPath = switch (mainProp) {
                    case "pdm" -> joins.pdm().get(subProp);
                    case "area" -> joins.area().get(subProp);
                    // Only the pdm and area joins can be sorted on; any other prefix is rejected
                    // here rather than becoming an invalid query.
                    default -> throw new IllegalArgumentException(
                            "Property : " + mainProp + " is not supported for Clearing object.");
                };
                path = subPath;
            }
            String direction = dtOrderRule.direction();
            // The helper turns the direction string into an ascending or descending Order on the
            // resolved path.
            orders.add(LogbookRepositotyUtils.createOrderFromString(cb, path, direction));
        }

        return orders;
    }

    /**
     * Holds the joins made for the current query, so sorting reuses them instead of adding new
     * joins.
     */
    private record ClearingLogbookJoins(Join<Clearing, Pdm> pdm,
                                        Join<Zone, Area> area) {}

}
