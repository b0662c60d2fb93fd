package de.melnoto.pcon.core.consts;

import de.melnoto.pcon.model.PaymentReason;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Application scoped constants for use with annotation placeholders.
 */
@Component
public class AppConst {

    /** Name of the control database schema. */
    public static final String DB_SCHEMA_CONTROL = "control";

    /** Name of the shared database schema. */
    public static final String DB_SCHEMA_SHARED = "public";

    /** A date far in the past (1900-01-01). Also see: {@link #DEEP_PAST_O}. */
    public static final LocalDateTime DEEP_PAST = LocalDateTime.of(1900, 1, 1, 0, 0);

    /** {@link #DEEP_PAST} as an OffsetDateTime in UTC. */
    public static final OffsetDateTime DEEP_PAST_O = OffsetDateTime.of(DEEP_PAST, ZoneOffset.UTC);

    /** Maximum length of time where the app remembers messages and statutes sent from PDMs to the server. */
    public static final Duration COMMON_SENSE_HISTORY_DEPTH = Duration.ofDays(14);

    /** Maximum number of rows to be displayed in a dashboard table. */
    public static final int UI_RESULT_TABLE_MAX_ROWS = 10000;

    /** Maximum number of rows to be exported to excel. */
    public static final int EXCEL_MAX_ROWS = 5000;

    /** Maximum number of rows to be exported to excel paged. */
    public static final int EXCEL_MAX_ROWS_PAGED = 5000 * 60;

    /** Maximum number of rows to autofit columns of the exported excel sheet. */
    public static final int EXCEL_MAX_ROWS_TO_AUTO_FIT = 10_000;

    /** Maximum number of rows to be exported to PDF. */
    public static final int PDF_MAX_ROWS = 2_000;

    /** Name of the application cache table as is in control schema. */
    public static final String CACHE_TABLE_NAME = "control.cache_permanent";

    /** Limit for pdm to front-end history. */
    public static final Duration LIMIT_UI_PDM_HISTORY = Duration.ofDays(30);

    /** Limit for last messages beween pdm and system. */
    public static final Duration LIMIT_SYSTEM_LAST_MESSAGE_HISTORY = Duration.ofDays(30);

    /** Limit for paper-role-changed messages to be cached. */
    public static final Duration LIMIT_PAPER_ROLE_CHANGED = Duration.ofDays(90);

    /** Bonus cleanup cron. */
    public static final String SCH_BONUS_CLEANUP_CRON = "0 16 3 * * SAT"; // At 03:16:00 AM, only on Saturday

    /** GDPR cron. */
    public static final String SCH_GDPR = "20 17 3 * * ?"; // At 03:17:20 AM, every day

    /** Payment queue processing cron. */
    public static final String SCH_TRIM_PAYMENT_QUEUE = "5 21 3 * * ?"; // At 03:21:05 AM, every day

    /** Payments belonging to this reason are considered revenue. */
    public static final Set<PaymentReason> REVENUE_PAYMENT_REASONS =
        Set.of(PaymentReason.PURCHASE, PaymentReason.PERMIT_EXTENSION);

    /** Logger prefix for user actions that should look like event-sourcing. */
    public static final String LOGGER_AUDIT_ACTIONS = "de.melnoto.pcontrol.audit.actions.";

    /** Path where the dynamic angular app directories are stored. */
    public static final String ANGULAR_APPS_ROOT_PATH = "classpath:/apps";

    /** CONTROL angular app directory name. */
    public static final String ANGULAR_APP_CONTROL_NAME = "control";

    /** WATCHMAN angular app directory name. */
    public static final String ANGULAR_APP_WATCHMAN_NAME = "watchman";

    /** Do not instantiate. Use always as a class resource */
    private AppConst() {
    }

}
