package de.melnoto.pcon.features.partners;

import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.model.zone.Zone;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.NestedExceptionUtils;

/**
 * Utilities that support in creating a partner implementation.
 *
 */
public final class PartnerUtils {

    private static final Logger log = LoggerFactory
            .getLogger(PartnerUtils.class);

    // no instances
    private PartnerUtils() {}

    /**
     * Adjusts the given list of partner zones to the given list of controller
     * zones.
     * <p>
     * It does that by removing all partner zones where there is no matching RTB
     * controller zone and by adding all missing partner zones.
     *
     * @param <T> the type of the partner zones to adjust
     * @param rtbZones the RTB controller zones
     * @param partnerZones the zones (as to their Rtb zone Id as their Partner
     *                     object Id) to adjust
     * @param newPartnerZoneProvider provide a new zone for the given RTB zone Id
     *
     * @return an adjusted list of partner zones
     */
    public static <T extends ForeignRegisterZoneConfig> List<T> adjustZones(
            final List<Zone> rtbZones,
            final List<T> partnerZones,
            final IntFunction<T> newPartnerZoneProvider) {

        // method should not modify 'partnerZones' but create a new list.

        final List<T> partnerZonesSafe = Optional.ofNullable(partnerZones).orElseGet(List::of);

        // A partner zone is kept only if some RTB zone has the same id. Objects.equals makes a
        // null id match only a null id. Each test scans all RTB zones.
        var haveMatchingRtbZone = new Predicate<T>() {
            @Override
            public boolean test(T epZone) {
                return rtbZones.stream()
                        .anyMatch(
                                rtbZone -> Objects.equals(rtbZone.getId(), epZone.rtbId()));
            }
        };

        // This is the inverse check: an RTB zone already has a partner zone with the same id.
        var haveMatchingEpZoneId = new Predicate<Zone>() {
            @Override
            public boolean test(Zone rtbZone) {
                return partnerZonesSafe.stream()
                        .anyMatch(
                                epZone -> Objects.equals(rtbZone.getId(), epZone.rtbId()));
            }
        };

        // Removal goes by id, so every partner zone carrying a removed id is dropped, including
        // duplicates.
        final Set<Integer> zoneIdsToRemove = partnerZonesSafe.stream()
                .filter(haveMatchingRtbZone.negate())
                .map(ForeignRegisterZoneConfig::rtbId)
                .collect(Collectors.toSet());

        final Set<Integer> zoneIdsToAdd = rtbZones.stream()
                .filter(haveMatchingEpZoneId.negate())
                .map(Zone::getId)
                .collect(Collectors.toSet());

        // This is a copy, so the caller's list is never modified. A null partner list was already
        // treated as empty.
        List<T> partnerZonesNew = new LinkedList<>(partnerZonesSafe);


        // Example: RTB zones 1 and 2 with partner zones 2 and 3 give remove {3} and add {1}. The
        // result is [zone 2, new zone 1]: existing order is kept and new zones are appended in RTB
        // list order.
        if (!zoneIdsToRemove.isEmpty() || !zoneIdsToAdd.isEmpty()) {
            // Suppliers defer the joining until debug logging is actually enabled.
            log.atDebug().setMessage("Adjusting zones, added: [{}], removed [{}]")
                    .addArgument(() -> zoneIdsToAdd.stream()
                    .map(Objects::toString).collect(Collectors.joining(",")))
                    .addArgument(() -> zoneIdsToRemove.stream()
                            .map(Objects::toString).collect(Collectors.joining(",")))
                    .log();

            final List<T> availableZones = partnerZonesSafe.stream()
                    .filter(epZone -> !(zoneIdsToRemove.contains(epZone.rtbId())))
                    .toList();

            partnerZonesNew.clear();
            availableZones.forEach(partnerZonesNew::add);

            rtbZones.stream()
                    .filter(rtbZone -> zoneIdsToAdd.contains(rtbZone.getId()))
                    .forEach(rtbZone -> partnerZonesNew.add(newPartnerZoneProvider.apply(rtbZone.getId())));
        }
        return partnerZonesNew;
    }

    /**
     * Convenience method for creating JSON like String representations of
     * complex objects.
     *
     * @param o the object to map
     * @param multiline flag to decide if the return value is multiline
     * @return a JSON like String representation of the instance
     */
    public static String toJsonLikeString(Object o, boolean multiline) {

        // This reads every field by reflection, private fields included.
        String jsonLike = ReflectionToStringBuilder.toString(o, ToStringStyle.JSON_STYLE);

        if (multiline) {
            // Line breaks go after the opening brace, before each ,"-separated field and before
            // the closing brace. A ," inside a string value is split as well. Example:
            // {"a":1,"b":2} becomes three inner lines inside a json code fence, where %n is the
            // platform line separator.
            jsonLike = RegExUtils.replaceFirst(jsonLike, "^\\{", "{\n  ");
            jsonLike = Strings.CS.replace(jsonLike, ",\"", ",\n  \"");
            jsonLike = RegExUtils.replaceFirst(jsonLike, "\\}$", "\n}");

            return "```json%n%s%n```".formatted(jsonLike);
        }
        return jsonLike;
    }

    /**
     * Convenience method for creating an email error message with a formal
     * payment registration.
     *
     * @param ex the exception that occurred. Null is allowed.
     * @param payment the payment that has been registered (or was the try to)
     * @param request the request that was send to the partner. Null is allowed.
     * @param response the response of the partner. Null is allowed.
     * @param note an additional note
     * @return A suggestions for an error mail body String
     */
    public static String composePaymentRegistrationErrorMessageBody(
            final Exception ex,
            final PaymentTransaction payment,
            final Object request,
            final Object response,
            final String note) {

        // The body uses Markdown-style headings and bold labels.
        StringBuilder messageBody = new StringBuilder("# Failed to register payment");

        messageBody.append("\n\n**Payment**\n" + toJsonLikeString(payment, true));

        if (request != null) {
            messageBody.append("\n\n**Request**\n" + toJsonLikeString(request, true));
        }

        if (response != null) {
            messageBody.append("\n\n**Response**\n" + toJsonLikeString(response, true));
        }

        if (ex != null) {
            // This is the deepest cause, or ex itself when it has no cause.
            var rootCause = NestedExceptionUtils.getMostSpecificCause(ex);
            messageBody.append("\n\n**Exception**\n-Name:"
                    + rootCause.getClass().getSimpleName()
                    + "\n-Message: " + rootCause.getMessage());
        }

        // A null or blank note is omitted.
        if (StringUtils.isNotBlank(note)) {
            messageBody.append("\n\n# Note\n" + note);
        }

        return messageBody.toString();
    }

}
