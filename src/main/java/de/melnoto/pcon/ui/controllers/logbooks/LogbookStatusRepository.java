package de.melnoto.pcon.ui.controllers.logbooks;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.MessageConfigDefault;
import de.melnoto.pcon.model.MessageConfigDefault_;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.Pdm_;
import de.melnoto.pcon.model.StatusMessage;
import de.melnoto.pcon.model.StatusMessage_;
import de.melnoto.pcon.model.zone.Zone;
import de.melnoto.pcon.model.zone.Zone_;
import de.melnoto.pcon.ui.data_tables.DataTableOrder;
import de.melnoto.pcon.ui.data_tables.LogbookDataTableRequest;
import de.melnoto.pcon.ui.data_tables.StatusRequest;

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
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Criteria queries behind the status logbook: a page query, a count and a full export stream. All
 * three are filtered by makePredicate.
 */
@Repository
public class LogbookStatusRepository {

    @Autowired
    private EntityManager entityManager;

    /**
     * Finds status messages by using the entity manager.
     *
     * @param pdms the PDM of interest
     * @param filter the filter to use
     * @param allStatusMessages whether it should include nonessential statuses
     * @return the slice of log entries
     */
    @Transactional(readOnly = true)
    public SimpleSlice<StatusMessage> findStatus(
            Collection<Pdm> pdms,
            StatusRequest filter,
            boolean allStatusMessages) {

        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<StatusMessage> criteriaQuery = criteriaBuilder.createQuery(StatusMessage.class);

        Root<StatusMessage> root = criteriaQuery.from(StatusMessage.class);
        StatusLogbookJoins joins = makeJoins(root);

        Predicate predicate = makePredicate(criteriaBuilder, root, joins, pdms, filter, allStatusMessages);
        List<Order> order = makeOrder(criteriaBuilder, root, joins, filter);
        criteriaQuery.select(root).where(predicate).orderBy(order);

        var query = entityManager
                .createQuery(criteriaQuery);

        // The same look-ahead as for payments applies: one extra row reveals whether another page
        // follows, and SimpleSlice trims it.
        query.setFirstResult(filter.getStart());
        query.setMaxResults(filter.getLength() + 1);
        List<StatusMessage> result = query.getResultList();

        return new SimpleSlice<>(result, filter.getLength());
    }

    /**
     * Counts all status messages in the given time, for the given areas.
     *
     * @param pdms the PDMs of interest according to request and area
     * @param filter the load logbook request to filter by
     * @param allStatusMessages whether nonessential statuses should be included.
     * @return the number of matching {@link StatusMessage}s
     */
    public Long countStatus(Collection<Pdm> pdms, StatusRequest filter, boolean allStatusMessages) {
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<Long> countQuery = criteriaBuilder.createQuery(Long.class);

        Root<StatusMessage> root = countQuery.from(StatusMessage.class);
        // The count needs the joins too, because the alert, number and essential filters read from
        // the message config join.
        StatusLogbookJoins joins = makeJoins(root);

        Predicate predicate = makePredicate(criteriaBuilder, root, joins, pdms, filter, allStatusMessages);
        countQuery.select(criteriaBuilder.count(root)).where(predicate);
        return entityManager.createQuery(countQuery).getSingleResult();
    }

    /**
     * Streams all status messages that comply with filter, newest first.
     */
    @Transactional(readOnly = true)
    public Stream<StatusMessage> streamStatuses(
            Collection<Pdm> pdms,
            StatusRequest filter,
            boolean allStatusMessages) {

        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<StatusMessage> criteriaQuery = criteriaBuilder.createQuery(StatusMessage.class);

        Root<StatusMessage> root = criteriaQuery.from(StatusMessage.class);
        // The joins are required even without sorting, since the predicate reads the message
        // config through them.
        StatusLogbookJoins joins = makeJoins(root);

        Predicate predicate = makePredicate(criteriaBuilder, root, joins, pdms, filter, allStatusMessages);
        // Order by time only since this will download ALL items.
        var order = criteriaBuilder.desc(root.get(StatusMessage_.pdmTime));
        criteriaQuery.select(root).where(predicate).orderBy(order);

        // The fetch size hint makes the driver pull 10000 rows per round trip. The caller should
        // close the stream to release the result set.
        return entityManager.createQuery(criteriaQuery)
                .setHint("org.hibernate.fetchSize", "10000").getResultStream();
    }

    /**
     * Creates all necessary joins for {@link StatusMessage}.
     *
     * @param root the root
     * @return record with all joins
     */
    private StatusLogbookJoins makeJoins(Root<StatusMessage> root) {
        // These are inner joins, so a status without a message config, or whose PDM lacks a zone
        // or area, never appears.
        Join<StatusMessage, Pdm> pdm = root.join(StatusMessage_.pdm, JoinType.INNER);
        Join<StatusMessage, MessageConfigDefault> msgConfig = root
                .join(StatusMessage_.messageConfig, JoinType.INNER);

        // Only the area end of the PDM, zone, area chain is kept, so makeOrder has no zone prefix
        // here.
        Join<Zone, Area> area = pdm
                .join(Pdm_.zone, JoinType.INNER)
                .join(Zone_.area, JoinType.INNER);

        return new StatusLogbookJoins(pdm, msgConfig, area);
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
     * <li> Filter by alert type(s)
     * </ul>
     * <br>
     * <b>Predicate level 2</b>
     * <ul>
     * <li> Filter by status number(s)
     * <li> Filter if ESSENTIAL only or all
     * </ul>
     *
     * @param criteriaBuilder the builder
     * @param root the root to join with
     * @param joins the selected joins
     * @param pdms the PDMs of interest according to request and area
     * @param filter the basic filtering request
     * @param allStatusMessages whether it should include nonessential statuses
     * @return the conjunction of predicates.
     */
    private Predicate makePredicate(
            CriteriaBuilder criteriaBuilder,
            Root<StatusMessage> root,
            StatusLogbookJoins joins,
            Collection<Pdm> pdms,
            StatusRequest filter,
            boolean allStatusMessages) {
        List<Predicate> predicateList = new LinkedList<>();

        // Predicate level 1, time frame
        // Filter by PDMs

        predicateList.add(root.get(StatusMessage_.pdm).in(pdms));
        // The window is half-open: from is inclusive and to is exclusive.
        predicateList
                .add(criteriaBuilder.greaterThanOrEqualTo(root.get(StatusMessage_.pdmTime), filter.makeOffsetTimeFrom()));
        predicateList
                .add(criteriaBuilder.lessThan(root.get(StatusMessage_.pdmTime), filter.makeOffsetTimeTo()));
        // Filter by alert type if present
        if (CollectionUtils.isNotEmpty(filter.getAlerts())) {
            // Alert types are matched against the joined message config, not against the status
            // row.
            predicateList.add(joins.msgConfig().get(MessageConfigDefault_.alertType).in(filter.getAlerts()));
        }
        // Predicate level 2
        if (CollectionUtils.isNotEmpty(filter.getStatusNumbers())) {
            predicateList.add(joins.msgConfig().get(MessageConfigDefault_.number).in(filter.getStatusNumbers()));
        }
        // Only essential messages unless all are requested
        if (!allStatusMessages) {
            // Only configs whose essential flag is true pass. A null flag is not true, so such
            // rows are excluded as well.
            predicateList.add(criteriaBuilder.isTrue(joins.msgConfig().get(MessageConfigDefault_.essential)));
        }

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
            Root<StatusMessage> root,
            StatusLogbookJoins joins,
            LogbookDataTableRequest filter) {
        LinkedList<Order> orders = new LinkedList<>();
        // Orders keep the request's rule sequence, so the first rule is the primary sort key.
        for (DataTableOrder dtOrderRule : filter.getOrder()) {
            String fullProperty = filter.getColumns().get(dtOrderRule.column()).getName();
            String[] propertyParts = StringUtils.split(fullProperty, ".");

            Path<Object> path;
            // A name without a dot is looked up on StatusMessage itself, and an unknown attribute
            // makes JPA throw IllegalArgumentException.
            if (propertyParts.length == 1) {
                // Log entry property -> use root
                path = root.get(propertyParts[0]);
            } else {
                // Property from related table, e.g., PDM or MessageConfig -> use joins
                // Only one level of properties allowed
                String mainProp = propertyParts[0];
                // Only the first two segments are used, so a deeper path is cut to two levels.
                String subProp = propertyParts[1];

                Path subPath;
                // Only "pdm", "cfg" and "area" are accepted as prefixes. Anything else fails the
                // request.
                switch (mainProp) {
                    case "pdm" -> subPath = joins.pdm().get(subProp);
                    case "cfg" -> subPath = joins.msgConfig().get(subProp);
                    case "area" -> subPath = joins.area().get(subProp);
                    default -> throw new IllegalArgumentException("Property : " + mainProp + " is not supported " +
                            "for " + "StatusMessage.");
                }
                path = subPath;

            }

            String direction = dtOrderRule.direction();
            orders.add(LogbookRepositotyUtils.createOrderFromString(cb, path, direction));
        }
        return orders;
    }

    /**
     * Holds the joins that the predicate and makeOrder share, so each is created once per query.
     */
    private record StatusLogbookJoins(
            Join<StatusMessage, Pdm> pdm,
            Join<StatusMessage, MessageConfigDefault> msgConfig,
            Join<Zone, Area> area) {

    }

}
