/*
 * Hibernate PostgreSQL dialect whose constructor pins the assumed database version to 14.
 */
package de.melnoto.pcon.db.dialect;

import org.hibernate.dialect.DatabaseVersion;
import org.hibernate.dialect.PostgreSQLDialect;

public class MyPostgreSQLDialect extends PostgreSQLDialect {
    public MyPostgreSQLDialect() {
        super(DatabaseVersion.make(14));
    }
}
