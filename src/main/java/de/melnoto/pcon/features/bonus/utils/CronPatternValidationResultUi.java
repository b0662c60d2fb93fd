/*
 * Carries the outcome of checking a cron pattern to the UI: a non-null errorDescription marks it
 * invalid, while valid results may carry a readable description and upcoming run times.
 */
package de.melnoto.pcon.features.bonus.utils;

import java.time.LocalDateTime;
import java.util.List;

record CronPatternValidationResultUi(String errorDescription, String patternDescription, List<LocalDateTime> nextExecutions) {

    static CronPatternValidationResultUi ofInvalid(String errorDescription) {
        return new CronPatternValidationResultUi(errorDescription, "", List.of());
    }

    /**
     * Valid result with an empty description and no upcoming times.
     */
    static CronPatternValidationResultUi ofValid() {
        return new CronPatternValidationResultUi(null, "", List.of());
    }    

    static CronPatternValidationResultUi ofValid(String description, List<LocalDateTime> nextExecutions) {
        return new CronPatternValidationResultUi(null, description, nextExecutions);
    }     
}
