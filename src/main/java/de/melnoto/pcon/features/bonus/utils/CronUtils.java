/*
 * Parses cron patterns in the Quartz dialect through one shared static parser and computes the
 * next run time after the current moment.
 */
package de.melnoto.pcon.features.bonus.utils;

import com.cronutils.model.Cron;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import java.time.ZonedDateTime;
import java.util.Optional;

public class CronUtils {

    private CronUtils() {
    }

    /**
     * Also used directly by UtilityController, so any change to the dialect changes what that
     * endpoint accepts.
     */
    public static final CronParser CRON_PARSER = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));

    public static final Cron parseCron(String cron) {
        return CRON_PARSER.parse(cron);
    }

    public static final Optional<ZonedDateTime> nextExecutoinAfterNow(String cronPattern) {
        Cron cron = CRON_PARSER.parse(cronPattern);
        ExecutionTime executionTime = ExecutionTime.forCron(cron);
        // Uses the JVM default time zone via ZonedDateTime.now(); the Optional is empty when the
        // pattern has no further run.
        return executionTime.nextExecution(ZonedDateTime.now());
    }
}
