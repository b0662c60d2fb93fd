package de.melnoto.pcontrol.utils;

import java.sql.SQLException;

/**
 * Helpers for exceptions raised by JPA and JDBC.
 */
public final class JpaUtils {

    /** SQLSTATE of PostgreSQL for a write in a read-only transaction. */
    private static final String READ_ONLY_SQL_TRANSACTION = "25006";

    private JpaUtils() {
    }

    /**
     * @return true if the cause chain holds an SQL error of a write in a read-only transaction
     */
    public static boolean isReadOnlyTransactionViolation(Exception e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SQLException sqlEx && READ_ONLY_SQL_TRANSACTION.equals(sqlEx.getSQLState())) {
                return true;
            }
            if (t.getCause() == t) {
                break;
            }
        }
        return false;
    }
}
