package de.melnoto.pcon.ui.controllers.logbooks;

import de.melnoto.pcon.core.services.pdm_in.MessageParserHelper;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.model.PaymentTransactionId;
import de.melnoto.pcon.model.PaymentTransactionId_;
import de.melnoto.pcon.model.PaymentTransaction_;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.Pdm_;
import de.melnoto.pcon.model.TariffInfo;
import de.melnoto.pcon.model.TariffInfo_;
import de.melnoto.pcon.model.zone.Zone;
import de.melnoto.pcon.model.zone.Zone_;
import de.melnoto.pcon.ui.data_tables.DataTableOrder;
import de.melnoto.pcon.ui.data_tables.LogbookDataTableRequest;
import de.melnoto.pcon.ui.data_tables.PaymentRequest;
import de.melnoto.pcontrol.ui.controller.UiConvertHelper;

import jakarta.persistence.EntityManager;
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
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Builds the Criteria queries behind the payment logbook: a page query, a count and a full export
 * stream. All three call makePredicate, so they apply the same filter conditions.
 */
@Repository
public class LogbookPaymentRepository {

    @Autowired
    private EntityManager entityManager;

    /**
     * Finds payments based on given filters
     */
    @Transactional(readOnly = true)
    public SimpleSlice<PaymentTransaction> findPayments(Collection<Pdm> pdms, PaymentRequest filter) {

        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<PaymentTransaction> criteriaQuery = criteriaBuilder.createQuery(PaymentTransaction.class);

        Root<PaymentTransaction> root = criteriaQuery.from(PaymentTransaction.class);
        // The joins are built before ordering because makeOrder resolves dotted column names such
        // as "zone.name" against them.
        PaymentLogbookJoins joins = makeJoins(root);

        Predicate predicate = makePredicate(criteriaBuilder, root, pdms, filter);
        List<Order> order = makeOrder(criteriaBuilder, root, joins, filter);
        criteriaQuery.select(root).where(predicate).orderBy(order);

        var query = entityManager
                .createQuery(criteriaQuery);

        // One row more than the page length is read so SimpleSlice can tell whether another page
        // follows. For example, start 20 and length 10 read up to 11 rows from offset 20, and 10
        // are kept.
        query.setFirstResult(filter.getStart());
        query.setMaxResults(filter.getLength() + 1);
        List<PaymentTransaction> result = query.getResultList();

        return new SimpleSlice<>(result, filter.getLength());
    }

    /**
     * Counts all payments that comply with filter.
     *
     * @return the number of matching payments.
     * @see LogbookPaymentRepository#findPayments
     * @see LogbookPaymentRepository#makePredicate
     * @see LogbookPaymentRepository#makeJoins
     */
    public Long countPayments(Collection<Pdm> pdms, PaymentRequest filter) {

        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<Long> countQuery = criteriaBuilder.createQuery(Long.class);

        Root<PaymentTransaction> root = countQuery.from(PaymentTransaction.class);
        // No joins necessary for counting of number

        Predicate predicate = makePredicate(criteriaBuilder, root, pdms, filter);
        // Uses the same predicate as findPayments but has no paging or ordering, so it yields the
        // total across all pages.
        countQuery.select(criteriaBuilder.count(root))
                .where(predicate);
        return entityManager.createQuery(countQuery).getSingleResult();
    }

    /**
     * Streams all payments that comply with filter, newest first.
     */
    @Transactional(readOnly = true)
    public Stream<PaymentTransaction> streamPayments(Collection<Pdm> pdms, PaymentRequest filter) {
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<PaymentTransaction> criteriaQuery = criteriaBuilder.createQuery(PaymentTransaction.class);

        Root<PaymentTransaction> root = criteriaQuery.from(PaymentTransaction.class);

        Predicate predicate = makePredicate(criteriaBuilder, root, pdms, filter);
        // Order by time only since this will download ALL payments.
        var order = criteriaBuilder.desc(root.get(PaymentTransaction_.id).get(PaymentTransactionId_.pdmTime));
        criteriaQuery.select(root).where(predicate).orderBy(order);

        // The fetch size hint makes the driver pull 10000 rows per round trip instead of holding
        // the whole export at once. The caller should close the stream to release the result set.
        return entityManager.createQuery(criteriaQuery)
                .setHint("org.hibernate.fetchSize", "10000").getResultStream();
    }

    /**
     * Creates all necessary joins for {@link PaymentTransaction}.
     *
     * @param root the root
     * @return record with all joins
     */
    private PaymentLogbookJoins makeJoins(Root<PaymentTransaction> root) {
        // The id is joined so that later joins and sort keys like "id.pdmTime" can hang off it.
        Join<PaymentTransaction, PaymentTransactionId> id = root.join(PaymentTransaction_.id);
        // Zone and area are left joins, so a payment whose PDM has no zone, or whose zone has no
        // area, stays in the page query.
        Join<PaymentTransactionId, Pdm> pdm = id.join(PaymentTransactionId_.pdm, JoinType.INNER);
        Join<Pdm, Zone> zone = pdm.join(Pdm_.zone, JoinType.LEFT);
        Join<Zone, Area> area = zone.join(Zone_.area, JoinType.LEFT);

        // No inner join to include payments w/o tariff info
        Join<PaymentTransaction, TariffInfo> tariff = root.join(PaymentTransaction_.tariffInfo, JoinType.LEFT);

        return new PaymentLogbookJoins(id, zone, area, tariff);
    }


    /**
     * Create a Predicate tree for the given request to filter by time and areas
     * <br>
     * <b>Predicate level 1</b>
     * <br>
     * <ul>
     * <li> Filter by pdms.
     * <li> Filter by date from
     * <li> Filter by date to
     * </ul>
     * <br>
     * <b>Predicate level 2</b>
     * <ul>
     * <li> Filter by payment reasons
     * <li> Filter by payment types
     * <li> Filter by tariffs
     * <li> Filter for card number
     * <li> Filter for license plate number
     * <li> Filter for parking space number
     * </ul>
     *
     * @param criteriaBuilder the builder
     * @param root the root to join with
     * @param pdms the PDMs of interest according to request and area
     * @param filter the basic filtering request
     * @return the conjunction of predicates.
     */
    private Predicate makePredicate(CriteriaBuilder criteriaBuilder, Root<PaymentTransaction> root,
            Collection<Pdm> pdms, PaymentRequest filter) {

        // Every entry is ANDed at the end. An absent optional filter adds no entry, so it narrows
        // nothing.
        List<Predicate> predicateList = new LinkedList<>();

        var id = root.get(PaymentTransaction_.id);

        // Filter by PDMs
        predicateList.add(id.get(PaymentTransactionId_.pdm).in(pdms));

        // Predicate level 1, time frame
        predicateList.add(criteriaBuilder.greaterThanOrEqualTo(id.get(PaymentTransactionId_.pdmTime), filter.makeOffsetTimeFrom()));
        // The window is half-open: from is inclusive and to is exclusive. Adjacent windows
        // therefore never share a payment.
        predicateList
                .add(criteriaBuilder.lessThan(id.get(PaymentTransactionId_.pdmTime), filter.makeOffsetTimeTo()));

        // Reasons and types arrive as UI values and are converted to model values before the IN
        // comparison.
        if (CollectionUtils.isNotEmpty(filter.getPaymentReasons())) {
            var reasons = UiConvertHelper.convertPaymentReasons(filter.getPaymentReasons());
            predicateList.add(root.get(PaymentTransaction_.paymentReason).in(reasons));
        }
        if (CollectionUtils.isNotEmpty(filter.getPaymentTypes())) {
            var types = UiConvertHelper.convertPaymentTypes(filter.getPaymentTypes());
            predicateList.add(root.get(PaymentTransaction_.paymentType).in(types));
        }

        if (CollectionUtils.isNotEmpty(filter.getTariffs())) {

            // A null entry in the tariff list selects payments without tariff info. It is ORed
            // with the id match, so "no tariff" can be picked alongside specific tariffs.
            boolean hasNullTariff = filter.getTariffs().contains(null);

            LinkedList<Predicate> tariffPredicateList = new LinkedList<>();
            if (hasNullTariff) {
                tariffPredicateList.add(criteriaBuilder.isNull(root.get(PaymentTransaction_.tariffInfo)));
            }
            if (CollectionUtils.isNotEmpty(filter.getTariffs())) {
                tariffPredicateList.add(root.get(PaymentTransaction_.tariffInfo)
                        .get(TariffInfo_.id).in(filter.getTariffs()));
            }
            if (!tariffPredicateList.isEmpty()) {
                predicateList.add(criteriaBuilder.or(tariffPredicateList.toArray(new Predicate[]{})));
            }
        }

        // Filter by card number
        filter.getColumns().stream().filter(dtc -> Strings.CS.equals("paymentCode", dtc.getName())).findAny()
                .flatMap(c -> Optional.ofNullable(c.getSearch()))
                .ifPresent(search -> {
                    // A null or empty search value adds no condition.
                    String cardNumberText = search.getValue();
                    if (!StringUtils.isEmpty(cardNumberText)) {
                        // Only the search text is upper-cased, and the column is compared as
                        // stored. Wrapping the text in % makes it a substring match.
                        predicateList.add(criteriaBuilder
                                .like(root.get(PaymentTransaction_.paymentCode), "%" + cardNumberText
                                        .toUpperCase() + "%"));
                    }
                });

        // Filter by lpn
        filter.getColumns().stream().filter(dtc -> Strings.CS.equals("lpn", dtc.getName())).findAny()
                .flatMap(c -> Optional.ofNullable(c.getSearch()))
                .ifPresent(search -> {
                    String licensePlateText = search.getValue();
                    if (!StringUtils.isEmpty(licensePlateText)) {
                        // The match uses the text as returned by parseLcn, not as typed, again as
                        // a substring.
                        licensePlateText = MessageParserHelper.parseLcn(licensePlateText);
                        predicateList.add(
                                criteriaBuilder.like(root.get(PaymentTransaction_.lpn),
                                        "%" + licensePlateText + "%"));
                    }
                });

        // Filter by psn
        filter.getColumns().stream().filter(dtc -> Strings.CS.equals("psn", dtc.getName())).findAny()
                .flatMap(c -> Optional.ofNullable(c.getSearch()))
                .ifPresent(search -> {
                    String parkingSpeceNumber = search.getValue();
                    // StringUtils.isNumeric is false for null, empty or signed input, so such
                    // values add no condition. A digit string beyond int range matches no
                    // payment.
                    if (StringUtils.isNumeric(parkingSpeceNumber)) {
                        try {
                            predicateList.add(
                                    criteriaBuilder.equal(root.get(PaymentTransaction_.psn),
                                            Integer.parseInt(parkingSpeceNumber)));
                        } catch (NumberFormatException e) {
                            predicateList.add(criteriaBuilder.disjunction());
                        }
                    }
                });


        // Combine all predicates with AND clause.
        return criteriaBuilder.and(predicateList.toArray(new Predicate[]{}));
    }

    /**
     * Create an Order List for the given request by sorting the column indicated
     *
     * @return a list of Order
     */
    private List<Order> makeOrder(
            CriteriaBuilder cb,
            Root<?> root,
            PaymentLogbookJoins joins,
            LogbookDataTableRequest filter) {
        // Orders keep the sequence of the request's rules, so the first rule is the primary sort
        // key.
        LinkedList<Order> orders = new LinkedList<>();
        for (DataTableOrder dtOrderRule : filter.getOrder()) {
            // The rule's column index picks a column from the request. That column's name, e.g.
            // "tariff.name", is the property path to sort by.
            String fullProperty = filter.getColumns().get(dtOrderRule.column()).getName();
            String[] propertyParts = StringUtils.split(fullProperty, ".");

            Path<Object> path;
            // A name without a dot is looked up directly on PaymentTransaction, and JPA rejects an
            // unknown attribute with IllegalArgumentException.
            if (propertyParts.length == 1) {
                // Log entry property -> use root
                path = root.get(propertyParts[0]);
            } else {
                // Property from related table, e.g., area or tariff -> use joins
                // Only one level of properties allowed
                String mainProp = propertyParts[0];
                // Only the first two segments are used, so "a.b.c" sorts by "a.b".
                String subProp = propertyParts[1];

                Path subPath;
                // Only "id", "area", "tariff" and "zone" are accepted as prefixes. Any other
                // prefix fails the whole request rather than being skipped.
                switch (mainProp) {
                    case "id" -> subPath = joins.id().get(subProp);
                    case "area" -> subPath = joins.area().get(subProp);
                    case "tariff" -> subPath = joins.tariff().get(subProp);
                    case "zone" -> subPath = joins.zone().get(subProp);
                    default -> throw new IllegalArgumentException("Property : " + mainProp + " is not supported " +
                            "for " + "PaymentTransaction.");
                }
                path = subPath;

            }

            String direction = dtOrderRule.direction();
            orders.add(LogbookRepositotyUtils.createOrderFromString(cb, path, direction));
        }
        return orders;
    }

    /**
     * Holds the joins that sorting may refer to, so makeOrder reuses them instead of adding joins
     * of its own.
     */
    private record PaymentLogbookJoins(
            Join<PaymentTransaction, PaymentTransactionId> id, Join<Pdm, Zone> zone, Join<Zone, Area> area,
            Join<PaymentTransaction, TariffInfo> tariff) {

    }
}
