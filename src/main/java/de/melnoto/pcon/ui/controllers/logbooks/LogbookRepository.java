package de.melnoto.pcon.ui.controllers.logbooks;

import de.melnoto.pcon.core.services.pdm_in.MessageParserHelper;
import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.PdmLogCatalog;
import de.melnoto.pcon.model.PdmLogMessage;
import de.melnoto.pcon.model.StatusMessage;
import de.melnoto.pcon.model.clearing.Clearing;
import de.melnoto.pcon.repositories.PdmLogCatalogRepository;
import de.melnoto.pcon.repositories.PdmLogMessageRepository;
import de.melnoto.pcon.ui.data_tables.ClearingRequest;
import de.melnoto.pcon.ui.data_tables.DataTableOrder;
import de.melnoto.pcon.ui.data_tables.LogbookDataTableRequest;
import de.melnoto.pcon.ui.data_tables.PaymentRequest;
import de.melnoto.pcon.ui.data_tables.PdmLogRequest;
import de.melnoto.pcon.ui.data_tables.StatusRequest;
import de.melnoto.pcontrol.ui.controller.UiConvertHelper;

import jakarta.persistence.EntityManager;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository for common log queries.
 * <p>
 * This is a non-standard query repository.
 */
@Repository
public class LogbookRepository {

    private static final Logger log = LoggerFactory.getLogger(LogbookRepository.class);

    @Autowired
    private EntityManager entityManager;

    @Autowired
    private PdmLogMessageRepository logMsgRepo;

    @Autowired
    private PdmLogCatalogRepository catRepo;

    /**
     * Find a limited number of payment items and wrap as slice.
     *
     * @param pdms Pdms to filter for
     * @param filter Data table filter
     * @return Slice of results
     */
    @Transactional(readOnly = true)
    public SimpleSlice<PaymentTransaction> findPayments(
            Collection<Pdm> pdms,
            PaymentRequest filter) {
        // Create instances
        var criteriaBuilder = entityManager.getCriteriaBuilder();
        var criteriaQuery = criteriaBuilder.createQuery(PaymentTransaction.class);
        var root = criteriaQuery.from(PaymentTransaction.class);
        Map<String, Join<Object, Object>> joins = paymentMakeJoins(root);
        Predicate predicate = paymentMakePredicate(criteriaBuilder, root, pdms, filter);
        List<Order> order = makeOrder(criteriaBuilder, root, joins, filter);

        // Create query
        criteriaQuery.select(root)
                .where(predicate)
                .orderBy(order);

        // Engage
        var query = entityManager.createQuery(criteriaQuery);
        query.setFirstResult(filter.getStart());
        // One row beyond the page is requested, e.g. start 50 and length 25 read rows 50 to 75, 26
        // in all. SimpleSlice receives the page length separately, so the two values must stay in
        // step.
        query.setMaxResults(filter.getLength() + 1);
        List<PaymentTransaction> result = query.getResultList();
        return new SimpleSlice<>(result, filter.getLength());
    }

    /**
     * Count query filter result. The count query uses the same filter predicate
     * builder as the select query. The result gets cached.
     *
     * @param pdms Pdms to filter for
     * @param filter Filter parameter
     * @return Number of total results
     */
    @Cacheable(value = "ui-logbook",
            key = "#filter.cacheKeyCount()")
    public Long countPayments(
            Collection<Pdm> pdms,
            PaymentRequest filter) {
        // The cache key comes from filter.cacheKeyCount() alone and pdms is not part of it, so two
        // calls with equal keys but different pdms share one entry.
        return countPaymentsDb(pdms, filter);
    }

    /**
     * Count query filter result. The count query uses the same filter predicate
     * builder as the select query. The result gets cached. This method forces
     * the cache computation.
     *
     * @param pdms Pdms to filter for
     * @param filter Filter parameter
     * @return Number of total results
     */
    @CachePut(value = "ui-logbook",
            key = "#filter.cacheKeyCount()")
    public Long countPaymentForce(
            Collection<Pdm> pdms,
            PaymentRequest filter) {
        // Always queries the database and overwrites the entry that countPayments reads, since
        // both use the same cache and key expression.
        return countPaymentsDb(pdms, filter);
    }

    /**
     * Count query filter result. The count query uses the same filter predicate
     * builder as the select query.
     *
     * @param pdms Pdms to filter for
     * @param filter Filter parameter
     * @return Number of total results
     */
    private Long countPaymentsDb(
            Collection<Pdm> pdms,
            PaymentRequest filter) {
        var criteriaBuilder = entityManager.getCriteriaBuilder();
        var countQuery = criteriaBuilder.createQuery(Long.class);
        Root<PaymentTransaction> root = countQuery.from(PaymentTransaction.class);
        paymentMakeJoins(root);
        Predicate predicate = paymentMakePredicate(criteriaBuilder, root, pdms, filter);
        countQuery.select(criteriaBuilder.count(root))
                .where(predicate);
        Long value = entityManager
                .createQuery(countQuery)
                .getSingleResult();
        return value;
    }

    /**
     * Find all payments and stream the result. The order of the filter is not
     * interpreted; results are ordered by pdm time, latest first.
     *
     * @param pdms Pdms to filter for
     * @param filter Data table filter
     * @return Stream of results
     */
    @Transactional(readOnly = true)
    public Stream<PaymentTransaction> streamPayments(
            Collection<Pdm> pdms,
            PaymentRequest filter) {
        // Create instances
        var criteriaBuilder = entityManager.getCriteriaBuilder();
        var criteriaQuery = criteriaBuilder.createQuery(PaymentTransaction.class);
        var root = criteriaQuery.from(PaymentTransaction.class);

        Predicate predicate = paymentMakePredicate(criteriaBuilder, root, pdms, filter);
        // Fixed newest-first order, whatever the filter's column order. The query below reads rows
        // in JDBC batches of 10000 through the Hibernate fetch size hint. It returns a stream over
        // an open result set, which the caller closes, e.g. with try-with-resources.
        Order order = criteriaBuilder.desc(root.get("pdmTime"));

        // Create query
        criteriaQuery.select(root)
                .where(predicate)
                .orderBy(order);

        // Engage
        return entityManager.createQuery(criteriaQuery)
                .setHint("org.hibernate.fetchSize", "10000")
                .getResultStream();
    }

    /**
     * Create joins for payment queries.
     */
    private Map<String, Join<Object, Object>> paymentMakeJoins(
            Root<PaymentTransaction> root) {
        // Keys are the prefixes that data table column names may use for sorting, e.g. a column
        // named zone.name sorts on joins.get("zone").get("name"). A prefix without an entry here
        // makes makeOrder fail on a null join.
        var joins = new HashMap<String, Join<Object, Object>>();
        joins.put("pdm", root.join("pdm", JoinType.INNER));
        // The inner joins to zone and area drop payments whose pdm lacks either. Zone is joined a
        // second time as a left join under the zone key, so sorting by zone uses that separate
        // join.
        joins.put("area", joins.get("pdm").join("zone", JoinType.INNER).join("area", JoinType.INNER));
        joins.put("zone", joins.get("pdm").join("zone", JoinType.LEFT));
        // The left join keeps payments without a tariff in the result.
        joins.put("tariff", root.join("tariffInfo", JoinType.LEFT));
        return joins;
    }

    /**
     * Create predicate for payment queries.
     *
     * @param cb Criteria builder
     * @param root Query root
     * @param pdms Pdm to filter for
     * @param filter Logbook data table request
     * @return All predicates
     */
    private Predicate paymentMakePredicate(
            CriteriaBuilder cb,
            Root<PaymentTransaction> root,
            Collection<Pdm> pdms,
            PaymentRequest filter) {
        // The time window is half-open, with from inclusive and to exclusive, so consecutive
        // windows share no rows.
        List<Predicate> predicateList = new LinkedList<>();

        // Eq: pdm in pdms
        predicateList.add(root.get("pdm").in(pdms));

        // Greater than: pdmTime >= xyz
        predicateList.add(cb.greaterThanOrEqualTo(
                root.get("pdmTime").as(OffsetDateTime.class),
                filter.makeOffsetTimeFrom()));

        // Lesser than: pdmTime < xyz
        predicateList.add(cb.lessThan(
                root.get("pdmTime").as(OffsetDateTime.class),
                filter.makeOffsetTimeTo()));

        // -------- All values in selected --------
        // Multiple payment reasons
        if (CollectionUtils.isNotEmpty(filter.getPaymentReasons())) {
            var reasons = UiConvertHelper.convertPaymentReasons(
                    filter.getPaymentReasons());
            predicateList.add(root.get("paymentReason").in(reasons));
        }

        // Multiple payment types
        if (CollectionUtils.isNotEmpty(filter.getPaymentTypes())) {
            var types = UiConvertHelper.convertPaymentTypes(
                    filter.getPaymentTypes());
            predicateList.add(root.get("paymentType").in(types));
        }

        // Multiple tariffs and null for none tariff
        if (CollectionUtils.isNotEmpty(filter.getTariffs())) {
            // A null entry in the tariff selection stands for payments without a tariff. SQL IN
            // never matches NULL, so that case needs its own isNull test, OR-ed with the IN over
            // the listed tariffs.
            boolean hasNullTariff = filter.getTariffs().contains(null);
            var tariffPredicateList = new LinkedList<Predicate>();
            if (hasNullTariff) {
                tariffPredicateList.add(cb.isNull(root.get("tariffInfo")));
            }
            if (CollectionUtils.isNotEmpty(filter.getTariffs())) {
                tariffPredicateList.add(root.get("tariffInfo")
                        .in(filter.getTariffs()));
            }
            // OR over the null tariff and the selected tariffs
            if (!tariffPredicateList.isEmpty()) {
                predicateList.add(cb.or(tariffPredicateList.toArray(new Predicate[0])));
            }
        }

        // Filter on payment code
        filter.getColumns()
                .stream()
                .filter(dtc -> StringUtils.equals("paymentCode", dtc.getName()))
                .findAny()
                .flatMap(c -> Optional.ofNullable(c.getSearch()))
                .ifPresent(search -> {
                    String cardNumberText = search.getValue();
                    if (!StringUtils.isEmpty(cardNumberText)) {
                        // Substring match on the upper-cased input, e.g. ab12 becomes %AB12%. The
                        // column side is not upper-cased, and % or _ in the input act as
                        // wildcards.
                        predicateList.add(cb.like(
                                root.get("paymentCode"),
                                "%" + cardNumberText.toUpperCase() + "%"));
                    }
                });

        // Filter on license plate
        filter.getColumns()
                .stream()
                .filter(dtc -> StringUtils.equals("carLicencePlate", dtc.getName()))
                .findAny()
                .flatMap(c -> Optional.ofNullable(c.getSearch()))
                .ifPresent(search -> {
                    String licensePlateText = search.getValue();
                    if (!StringUtils.isEmpty(licensePlateText)) {

                        // The input goes through MessageParserHelper.parseLcn before the substring
                        // match, so the column is compared with the helper's result rather than
                        // the raw text.
                        licensePlateText = MessageParserHelper.parseLcn(licensePlateText);

                        predicateList.add(cb.like(
                                root.get("carLicencePlate"),
                                "%" + licensePlateText + "%"));
                    }
                });

        // Filter on parking space number
        filter.getColumns()
                .stream()
                .filter(dtc -> StringUtils.equals("parkingSpace", dtc.getName()))
                .findAny()
                .flatMap(c -> Optional.ofNullable(c.getSearch()))
                .ifPresent(search -> {
                    String parkingSpeceNumber = search.getValue();
                    // Only digit-only text filters. Empty, signed or decimal input adds no
                    // predicate. A digit string beyond Integer.MAX_VALUE, e.g. 3000000000, passes
                    // isNumeric and matches no rows.
                    if (StringUtils.isNumeric(parkingSpeceNumber)) {
                        try {
                            predicateList.add(cb.equal(
                                    root.get("parkingSpace"),
                                    Integer.parseInt(parkingSpeceNumber)));
                        } catch (NumberFormatException e) {
                            predicateList.add(cb.disjunction());
                        }
                    }
                });
        // There are always at least the pdm and the two time predicates, so the AND is never
        // empty.
        return cb.and(predicateList.toArray(new Predicate[0]));
    }

    /**
     * Find a limited number of status items and wrap as slice.
     *
     * @param pdms Pdms to filter for
     * @param filter Data table filter
     * @return Slice of results
     */
    @Transactional(readOnly = true)
    public SimpleSlice<StatusMessage> findStatus(
            Collection<Pdm> pdms,
            StatusRequest filter) {
        // Create instances
        var criteriaBuilder = entityManager.getCriteriaBuilder();
        var criteriaQuery = criteriaBuilder.createQuery(StatusMessage.class);
        var root = criteriaQuery.from(StatusMessage.class);
        Map<String, Join<Object, Object>> joins = statusMakeJoins(root);
        Predicate predicate = statusMakePredicate(criteriaBuilder, root, joins, pdms, filter);
        // Sorting may use the cfg join, which the payment and clearing join maps do not contain.
        List<Order> order = makeOrder(criteriaBuilder, root, joins, filter);

        // Create query
        criteriaQuery.select(root)
                .where(predicate)
                .orderBy(order);

        // Engage
        var query = entityManager.createQuery(criteriaQuery);
        query.setFirstResult(filter.getStart());
        // This uses the same one-row overfetch as findPayments, paired with the page length passed
        // to SimpleSlice.
        query.setMaxResults(filter.getLength() + 1);
        List<StatusMessage> result = query.getResultList();
        return new SimpleSlice<>(result, filter.getLength());
    }

    /**
     * Count query filter result. The count query uses the same filter predicate
     * builder as the select query. Returns number of total results. The result
     * gets cached.
     *
     * @param pdms Pdms to filter for
     * @param filter Filter parameter
     * @return Number of total results
     */
    @Cacheable(value = "ui-logbook",
            key = "#filter.cacheKeyCount()")
    public Long countStatus(
            Collection<Pdm> pdms,
            StatusRequest filter) {
        return countStatusDb(pdms, filter);
    }

    /**
     * Count query filter result. The count query uses the same filter predicate
     * builder as the select query. Returns number of total results. The result
     * gets cached. This method forces the cache computation.
     *
     * @param pdms Pdms to filter for
     * @param filter Filter parameter
     * @return Number of total results
     */
    @CachePut(value = "ui-logbook",
            key = "#filter.cacheKeyCount()")
    public Long countStatusForce(
            Collection<Pdm> pdms,
            StatusRequest filter) {
        return countStatusDb(pdms, filter);
    }

    /**
     * Count query filter result. The count query uses the same filter predicate
     * builder as the select query. Returns number of total results.
     *
     * @param pdms Pdms to filter for
     * @param filter Filter parameter
     * @return Number of total results
     */
    private Long countStatusDb(
            Collection<Pdm> pdms,
            StatusRequest filter) {
        var criteriaBuilder = entityManager.getCriteriaBuilder();
        var countQuery = criteriaBuilder.createQuery(Long.class);
        Root<StatusMessage> root = countQuery.from(StatusMessage.class);
        // Joins are needed even for counting because the predicate filters on the message config
        // join.
        Map<String, Join<Object, Object>> joins = statusMakeJoins(root);
        Predicate predicate = statusMakePredicate(criteriaBuilder, root, joins, pdms, filter);
        countQuery.select(criteriaBuilder.count(root))
                .where(predicate);
        Long value = entityManager
                .createQuery(countQuery)
                .getSingleResult();
        return value;
    }

    /**
     * Find all status and stream the result. The order of the filter is not
     * interpreted; results are ordered by pdm time, latest first.
     *
     * @param pdms Pdms to filter for
     * @param filter Data table filter
     * @return Stream of results
     */
    @Transactional(readOnly = true)
    public Stream<StatusMessage> streamStatuses(
            Collection<Pdm> pdms,
            StatusRequest filter) {
        // Create instances
        var criteriaBuilder = entityManager.getCriteriaBuilder();
        var criteriaQuery = criteriaBuilder.createQuery(StatusMessage.class);
        var root = criteriaQuery.from(StatusMessage.class);

        Map<String, Join<Object, Object>> joins = statusMakeJoins(root);
        Predicate predicate = statusMakePredicate(criteriaBuilder, root, joins, pdms, filter);
        Order order = criteriaBuilder.desc(root.get("pdmTime"));

        // Create query
        criteriaQuery.select(root)
                .where(predicate)
                .orderBy(order);

        // Engage
        return entityManager.createQuery(criteriaQuery)
                .setHint("org.hibernate.fetchSize", "10000")
                .getResultStream();
    }

    /**
     * Create joins for status queries.
     */
    private Map<String, Join<Object, Object>> statusMakeJoins(
            Root<StatusMessage> root) {
        var joins = new HashMap<String, Join<Object, Object>>();
        joins.put("pdm", root.join("pdm", JoinType.INNER));
        joins.put("cfg", root.join("messageConfig", JoinType.INNER));
        // These inner joins also restrict counts, since countStatusDb builds the same joins.
        // Statuses without a message config, a zone or an area are left out.
        joins.put("area", joins.get("pdm").join("zone", JoinType.INNER).join("area", JoinType.INNER));
        return joins;
    }

    /**
     * Create predicate for status queries.
     *
     * @param cb Criteria builder
     * @param root Query root
     * @param joins Joins
     * @param pdms Pdm to filter for
     * @param filter Logbook data table request
     * @return All predicates
     */
    private Predicate statusMakePredicate(
            CriteriaBuilder cb,
            Root<StatusMessage> root,
            Map<String, Join<Object, Object>> joins,
            Collection<Pdm> pdms,
            StatusRequest filter) {
        var predicateList = new LinkedList<Predicate>();

        // Eq: pdm in pdms
        predicateList.add(root.get("pdm").in(pdms));

        // Greater than: pdmTime >= xyz
        predicateList.add(cb.greaterThanOrEqualTo(
                root.get("pdmTime").as(OffsetDateTime.class),
                filter.makeOffsetTimeFrom()));

        // Lesser than: pdmTime < xyz
        predicateList.add(cb.lessThan(
                root.get("pdmTime").as(OffsetDateTime.class),
                filter.makeOffsetTimeTo()));

        // Join message config
        var msgCfgJoin = joins.get("cfg");

        // -------- All values in selected --------
        // Multiple status types
        if (CollectionUtils.isNotEmpty(filter.getAlerts())) {
            // alertType and number are read from the message config join, not from the status row
            // itself.
            predicateList.add(msgCfgJoin.get("alertType")
                    .in(filter.getAlerts()));
        }

        // Multiple status numbers
        if (CollectionUtils.isNotEmpty(filter.getStatusNumbers())) {
            predicateList.add(msgCfgJoin.get("number")
                    .in(filter.getStatusNumbers()));
        }

        return cb.and(predicateList.toArray(new Predicate[0]));
    }

    /**
     * Find a limited number of clearing items and wrap as slice.
     *
     * @param pdms Pdms to filter for
     * @param filter Filter parameter
     * @return slice of clearing
     */
    @Transactional(readOnly = true)
    public SimpleSlice<Clearing> findClearings(
            Collection<Pdm> pdms, ClearingRequest filter) {

        // Query and projection
        var cb = entityManager.getCriteriaBuilder();
        var query = cb.createQuery(Clearing.class);
        var root = query.from(Clearing.class);

        // Query details
        Map<String, Join<Object, Object>> joins = clearingMakeJoins(root);
        Predicate predicate = clearingMakePredicate(cb, root, pdms, filter);
        List<Order> order = makeOrder(cb, root, joins, filter);

        // Create query
        query.select(root)
                .where(predicate)
                .orderBy(order);

        var q = entityManager.createQuery(query);
        q.setFirstResult(filter.getStart());
        // This uses the same one-row overfetch as findPayments, paired with the page length passed
        // to SimpleSlice.
        q.setMaxResults(filter.getLength() + 1);

        // Load
        List<Clearing> result = q.getResultList();
        return new SimpleSlice<>(result, filter.getLength());
    }

    /**
     * All count methods share the ui-logbook cache, so the cacheKeyCount() values of the different
     * request types must not collide.
     */
    @Cacheable(value = "ui-logbook",
            key = "#filter.cacheKeyCount()")
    public Long countClearings(
            Collection<Pdm> pdms,
            ClearingRequest filter) {
        return countClearingsDb(pdms, filter);
    }

    /**
     * Runs the query every time and replaces the entry that countClearings would return.
     */
    @CachePut(value = "ui-logbook",
            key = "#filter.cacheKeyCount()")
    public Long countClearingsForce(
            Collection<Pdm> pdms,
            ClearingRequest filter) {
        return countClearingsDb(pdms, filter);
    }

    /**
     * Count query filter result. The count query uses the same filter predicate
     * builder as the select query.
     *
     * @param pdms Pdms to filter for
     * @param filter Filter parameter
     * @return total number of clearing items
     */
    public Long countClearingsDb(
            Collection<Pdm> pdms,
            ClearingRequest filter) {
        var cb = entityManager.getCriteriaBuilder();
        var countQuery = cb.createQuery(Long.class);
        Root<Clearing> root = countQuery.from(Clearing.class);
        clearingMakeJoins(root);
        Predicate predicate = clearingMakePredicate(cb, root, pdms, filter);
        countQuery.select(cb.count(root))
                .where(predicate);
        Long value = entityManager
                .createQuery(countQuery)
                .getSingleResult();
        return value;
    }

    /**
     * Find all clearings and stream the result, latest first.
     *
     * @param pdms Pdms to filter for
     * @param filter Filter parameter
     * @return stream of clearing items
     */
    @Transactional(readOnly = true)
    public Stream<Clearing> streamClearings(
            Collection<Pdm> pdms,
            ClearingRequest filter) {
        // Create instances
        var criteriaBuilder = entityManager.getCriteriaBuilder();
        var criteriaQuery = criteriaBuilder.createQuery(Clearing.class);
        var root = criteriaQuery.from(Clearing.class);

        Predicate predicate = clearingMakePredicate(criteriaBuilder, root, pdms, filter);
        Order order = criteriaBuilder.desc(root.get("pdmTime"));

        // Create query
        criteriaQuery.select(root)
                .where(predicate)
                .orderBy(order);

        // Engage
        return entityManager.createQuery(criteriaQuery)
                .setHint("org.hibernate.fetchSize", "10000")
                .getResultStream();
    }

    /**
     * Filter logic for all clearing queries.
     * @return joint predicate
     */
    private Predicate clearingMakePredicate(
            CriteriaBuilder cb,
            Root<Clearing> root,
            Collection<Pdm> pdms,
            ClearingRequest filter) {
        // Conditions
        List<Predicate> predicateList = new LinkedList<>();
        predicateList.add(root.get("pdm").in(pdms));
        predicateList.add(cb.greaterThanOrEqualTo(
                root.get("pdmTime").as(OffsetDateTime.class),
                filter.makeOffsetTimeFrom()));
        predicateList.add(cb.lessThan(
                root.get("pdmTime").as(OffsetDateTime.class),
                filter.makeOffsetTimeTo()));

        // Payment type
        if (CollectionUtils.isNotEmpty(filter.getPaymentTypes())) {
            predicateList.add(
                    root.get("paymentType").in(
                            UiConvertHelper.convertPaymentTypes(
                                    filter.getPaymentTypes())));
        }

        return cb.and(predicateList.toArray(new Predicate[0]));
    }

    /**
     * Create joins for clearing queries.
     */
    private Map<String, Join<Object, Object>> clearingMakeJoins(
            Root<Clearing> root) {
        var joins = new HashMap<String, Join<Object, Object>>();
        joins.put("pdm", root.join("pdm", JoinType.INNER));
        joins.put("area", joins.get("pdm").join("zone", JoinType.INNER).join("area", JoinType.INNER));
        return joins;
    }

    /**
     * Map multi column order string to order.
     * @param cb Criteria Builder
     * @param root Query root
     * @param joins joins
     * @param filter Filter request
     * @return List of order objects
     */
    private List<Order> makeOrder(
            CriteriaBuilder cb,
            Root<?> root,
            Map<String, Join<Object, Object>> joins,
            LogbookDataTableRequest filter) {
        var orders = new LinkedList<Order>();
        // Each order rule names a column by its index into filter.getColumns(). An index outside
        // that list throws IndexOutOfBoundsException.
        for (DataTableOrder dtOrderRule : filter.getOrder()) {
            String fullProperty = filter.getColumns()
                    .get(dtOrderRule.getColumn())
                    .getName();
            // A dotted name picks a join by its first part and an attribute by its second, e.g.
            // area.name. Parts after the second are ignored, and a name without a dot reads from
            // the root.
            String[] propertyParts = StringUtils.split(fullProperty, ".");
            Path<Object> path;
            if (propertyParts.length == 1) {
                path = root.get(propertyParts[0]);
            } else {
                path = joins
                        .get(propertyParts[0])
                        .get(propertyParts[1]);
            }
            String direction = dtOrderRule.getDirection();
            orders.add(createOrderFromString(cb, path, direction));
        }
        return orders;
    }

    private Order createOrderFromString(
            CriteriaBuilder cb,
            Path<Object> path,
            String direction) {
        Order order;
        // Only lowercase asc and desc are recognised. DESC or any other text logs an error and
        // sorts ascending, and a null direction throws NullPointerException from the switch.
        switch (direction) {
            case "desc" -> order = cb.desc(path);
            case "asc" -> order = cb.asc(path);
            default -> {
                log.error("Invalid sorting direction '{}'. Assumming 'asc'.", direction);
                order = cb.asc(path);
            }
        }
        return order;
    }

    /**
     * Find a limited number of pdm logs and wrap as slice.
     *
     * @param pdms Pdms to filter for
     * @param filter Data table filter
     * @return Slice of results
     */
    @Transactional(readOnly = true)
    public Slice<PdmLogMessage> findPdmLogs(
            Collection<Pdm> pdms,
            PdmLogRequest filter) {
        // Map catalog ids to entities
        Collection<PdmLogCatalog> catalogs = loadCatalogs(filter.getCatalogs());

        // The row offset becomes a page number by integer division, e.g. start 50 and length 25
        // give page 2. A start of 60 also gives page 2, rows 50 to 74, and a length of 0 throws
        // ArithmeticException. Order is fixed newest first whatever the filter's column order.
        Pageable pageReq = PageRequest.of(
                filter.getStart() / filter.getLength(),
                filter.getLength(),
                Sort.by(Sort.Order.desc("pdmTime")));

        Slice<PdmLogMessage> logPage;
        // Blank or whitespace-only search text uses the query without a text condition. Otherwise
        // the text must contain the value, ignoring case.
        if (StringUtils.isBlank(filter.getSearch().getValue())) {
            logPage = logMsgRepo
                    .findByPdmInAndCatalogInAndPdmTimeGreaterThanEqualAndPdmTimeLessThan(
                            pdms, catalogs,
                            filter.makeOffsetTimeFrom(),
                            filter.makeOffsetTimeTo(),
                            pageReq);
        } else {
            logPage = logMsgRepo
                    .findByPdmInAndCatalogInAndTextContainingIgnoreCaseAndAndPdmTimeGreaterThanEqualAndPdmTimeLessThan(
                            pdms, catalogs,
                            filter.getSearch().getValue(),
                            filter.makeOffsetTimeFrom(),
                            filter.makeOffsetTimeTo(),
                            pageReq);
        }
        return logPage;
    }

    /**
     * Count query filter result.
     *
     * @param pdms Pdms to filter for
     * @param filter Filter parameter
     * @return Number of total results
     */
    @Cacheable(value = "ui-logbook",
            key = "#filter.cacheKeyCount()")
    public long countPdmLogs(
            Collection<Pdm> pdms,
            PdmLogRequest filter) {
        return countPdmLogsDb(pdms, filter);
    }

    /**
     * Count query filter result.
     *
     * @param pdms Pdms to filter for
     * @param filter Filter parameter
     * @return Number of total results
     */
    @CachePut(value = "ui-logbook",
            key = "#filter.cacheKeyCount()")
    public long countPdmLogsForce(
            Collection<Pdm> pdms,
            PdmLogRequest filter) {
        return countPdmLogsDb(pdms, filter);
    }

    private long countPdmLogsDb(
            Collection<Pdm> pdms,
            PdmLogRequest filter) {
        // Map catalog ids to entities
        Collection<PdmLogCatalog> catalogs = loadCatalogs(filter.getCatalogs());

        long count;
        if (StringUtils.isBlank(filter.getSearch().getValue())) {
            // This makes the same split on blank search text as findPdmLogs, so the count and the
            // page apply the same text condition.
            count = logMsgRepo.countByPdmInAndCatalogInAndPdmTimeBetween(
                    pdms, catalogs,
                    filter.makeOffsetTimeFrom(),
                    filter.makeOffsetTimeTo());
        } else {
            count = logMsgRepo.countByPdmInAndCatalogInAndTextContainingIgnoreCaseAndPdmTimeBetween(
                    pdms, catalogs,
                    filter.getSearch().getValue(),
                    filter.makeOffsetTimeFrom(),
                    filter.makeOffsetTimeTo());
        }

        return count;
    }

    /**
     * Load catalogs for given ids if given.
     * Otherwise load all.
     * @param catalogIds optional filtering catalog ids
     * @return catalog items
     */
    private Collection<PdmLogCatalog> loadCatalogs(Collection<Short> catalogIds) {
        Collection<PdmLogCatalog> catalogs;
        // Null or empty ids mean all catalogs, so the catalog IN condition never gets an empty
        // list. Ids with no matching catalog are dropped by findAllById.
        if (CollectionUtils.isEmpty(catalogIds)) {
            catalogs = IterableUtils.toList(catRepo.findAll());
        } else {
            catalogs = IterableUtils.toList(catRepo.findAllById(catalogIds));
        }
        return catalogs;
    }
}
