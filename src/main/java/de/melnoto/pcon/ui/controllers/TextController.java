package de.melnoto.pcon.ui.controllers;

import de.melnoto.pcon.ui.services.I18nService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Deprecated
@RestController
@RequestMapping("/api/pcon/ui/")
public class TextController {

    @Autowired
    private I18nService i18n;

    /**
     * Lookup a message key for localization of a message nmn or nmnr.
     * @param numberAndReason a number (nmn) or number and reason (nmnr)
     * @return message string or the given message key if it does not start with a number
     */
    @GetMapping(value = "text/mnr/{numberAndReason}", produces = "text/plain")
    @PreAuthorize("isAuthenticated()")
    public String resolveLocalizedNmrText(@PathVariable("numberAndReason") String numberAndReason) {
        if (StringUtils.isBlank(numberAndReason)) {
            return "Number (and reason) is not provided.";
        }
        // Leading and trailing blanks are dropped before the digits are split off.
        numberAndReason = StringUtils.trim(numberAndReason);
        int startOfReason = numberAndReason.length();
        // The reason starts at the first non-digit. Input made only of digits has no reason.
        for (int i = 0; i < numberAndReason.length(); i++) {
            if (!Character.isDigit(numberAndReason.charAt(i))) {
                startOfReason = i;
                break;
            }
        }

        try {
            // For "123abc" this gives number 123 and reason "abc".
            String mnrString = StringUtils.substring(numberAndReason, 0, startOfReason);
            String reason = null;
            if (startOfReason < numberAndReason.length()) {
                reason = StringUtils.substring(numberAndReason, startOfReason);
            }
            // Throws when there are no leading digits, as in "abc", or when the digits exceed int
            // range. Both cases return the trimmed input unchanged.
            int mnr = Integer.parseInt(mnrString);
            return i18n.getStatusMessageFullText(mnr, reason);
        } catch (NumberFormatException e) {
            return numberAndReason;
        }
    }

    /**
     * Lookup a message key for localization of a several messages. Duplicates are removed.
     * @param numberAndReasons a number (nmn) or number and reason (nmnr) list
     * @return map of each given message key to its message string
     */
    @GetMapping(value = "text/mnrs")
    @PreAuthorize("isAuthenticated()")
    public Map<String, String> resolveLocalizedNmrTexts(@RequestParam("mnr") List<String> numberAndReasons) {
        // Keys are the raw request values, so duplicates collapse into one entry, and untrimmed
        // variants stay separate keys.
        Map<String, String> result = new HashMap<>();
        numberAndReasons.forEach((mnrGroup) -> {
            result.put(mnrGroup, resolveLocalizedNmrText(mnrGroup));
        });
        return result;
    }
}
