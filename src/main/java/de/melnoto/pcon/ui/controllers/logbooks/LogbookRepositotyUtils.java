package de.melnoto.pcon.ui.controllers.logbooks;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers shared by the logbook repositories.
 */
class LogbookRepositotyUtils {

    private static final Logger log = LoggerFactory.getLogger(LogbookRepositotyUtils.class);

    private LogbookRepositotyUtils() {
        // Utility class
    }

    /**
     * Creates an order from the direction supplied by a data table request.
     * A data table request  will use "asc" and "desc", default order is ascending.
     *
     * @param cb the criteria builder
     * @param path the path to order for
     * @param direction the direction, i.e., asc or desc
     * @return the order by clause
     */
    public static Order createOrderFromString(CriteriaBuilder cb, Path<Object> path, String direction) {
        // Matching is case-sensitive, so "DESC" falls back to ascending and logs an error. A null
        // direction makes the switch throw NullPointerException.
        return switch (direction) {
            case "desc" -> cb.desc(path);
            case "asc" -> cb.asc(path);
            default -> {
                log.error("Invalid sorting direction '{}'. Assuming 'asc'.", direction);
                yield cb.asc(path);
            }
        };
    }
}
