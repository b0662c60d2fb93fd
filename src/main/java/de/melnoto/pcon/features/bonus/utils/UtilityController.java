/*
 * Exposes a POST endpoint that checks a Quartz cron pattern sent as the raw request body. It
 * answers either with the parser's error message or with a description in the user's locale plus
 * up to five next run times in the user's time zone. Failures that surface as
 * IllegalArgumentException become an invalid result rather than an error status.
 */
package de.melnoto.pcon.features.bonus.utils;

import com.cronutils.descriptor.CronDescriptor;
import com.cronutils.model.Cron;
import com.cronutils.model.time.ExecutionTime;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.ui.services.I18nService;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/pcon/ui/utils")
class UtilityController {

    private final I18nService i18nservice;

    public UtilityController(I18nService i18nservice) {
        this.i18nservice = i18nservice;
    }

    @PostMapping("cronValidator")
    CronPatternValidationResultUi validateCronPattern(@RequestBody String cronPattern, KcUser user) {

        try {
            
            Cron cron = CronUtils.CRON_PARSER.parse(cronPattern);
            cron.validate();
            
            int numberOfFutureExecution = 5;
            
            ZoneId userTimeZone = user.timeZone();
            Locale userLocale = i18nservice.getUserLocale();
            
            ExecutionTime executionTime = ExecutionTime.forCron(cron);
            
            ArrayList<ZonedDateTime> nextExecutionTimes = new ArrayList<>(numberOfFutureExecution);
            for (int i = 0; i < numberOfFutureExecution; i++) {
                // The first pass starts from now in the user's zone; later passes chain from the
                // previous result, so each time lies after the one before, e.g. an hourly pattern
                // yields five consecutive hours. get(i-1) is in range because the list grows by
                // one per pass until the break.
                ZonedDateTime lastExecution = nextExecutionTimes.isEmpty() ? ZonedDateTime.now(userTimeZone) : nextExecutionTimes.get(i-1);
                Optional<ZonedDateTime> nextExecution = executionTime.nextExecution(lastExecution);
                // Stops early for patterns with fewer than five future runs, so the list can hold
                // anywhere from zero to five entries.
                if (!nextExecution.isPresent()) {
                    break;
                }
                
                nextExecutionTimes.add(nextExecution.orElseThrow());
            }
            
            // The description is capitalized and ends with a period; times are converted to the
            // user's zone and then stripped of the offset, so the UI gets plain wall-clock times.
            return CronPatternValidationResultUi.ofValid(
                StringUtils.capitalize(CronDescriptor.instance(userLocale).describe(cron)) + ".",
                nextExecutionTimes.stream().map(zdt -> zdt.withZoneSameInstant(userTimeZone).toLocalDateTime()).toList()
            );

        } catch (IllegalArgumentException e) {
            return CronPatternValidationResultUi.ofInvalid(e.getMessage());
        }
    }
}
