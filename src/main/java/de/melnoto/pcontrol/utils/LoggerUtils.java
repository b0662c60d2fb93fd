package de.melnoto.pcontrol.utils;

import de.danielbechler.diff.ObjectDifferBuilder;
import de.danielbechler.diff.node.DiffNode;
import de.danielbechler.diff.node.Visit;
import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.features.bonus.BonusValue;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.download.DownloadPlan;
import de.melnoto.pcon.model.msgfw.MessageForwardingRule;
import de.melnoto.pcon.model.zone.Zone;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * This class contains commons methods for logger related utils.
 */
public class LoggerUtils {

    private LoggerUtils() {
    }

    /**
     * These overloads pass a null id, so a null object is logged as "zone {#null}".
     */
    public static final String log(Zone z) { return log(z,null); }

    /**
     * Logger notation for zone object converted to string.
     * @param z Zone object
     * @param id Identifier when none is provided
     * @return log notation; for example zone {#1234 'Testzone'}
     */
    public static final String log(Zone z, Integer id) {
        if(z != null) {
            return "zone {#" + z.getId() + " '" + z.getName() + "'}";
        }
        else {
            return "zone {#" + id + "}";
        }
    }

    public static final String log(Pdm p) { return log(p,null); }

    public static final String log(Area a, Integer id) {
        if(a != null) {
            return "area {#" + a.getId() + " (" + a.getName() + ")}";
        }
        else {
            return "area {#" + id + "}";
        }
    }

    public static final String log(Area a) { return log(a,null); }

    /**
     * Logger notation for PDM object converted to string.
     * @param p PDM object
     * @param id Identifier when none is provided
     * @return log notation; for example pdm {#1234 '123.456' (Test PDM)}
     */
    public static final String log(Pdm p, Integer id) {
        if(p != null) {
            return "pdm {#" + p.getId() + " '" + p.getNumber() + "' (" + p.getName() + ")}";
        }
        else {
            return "pdm {#" + id + "}";
        }
    }

    /**
     * Logger notation for Pdm and current area.
     * @param pdm PDM object
     * @return Number@Id as a string
     */
    public static final String logPdmAndArea(Pdm pdm) {
        // Assumes every pdm has a zone. Only a missing area is reported as "?".
        if(pdm == null) {
            return "?@?";
        }
        else if(pdm.getZone().getArea() == null) {
            return pdm.getNumber() + "@?";
        }
        else {
            return pdm.getNumber() + "@" + pdm.getZone().getArea().getId();
        }
    }

    public static final String log(KcUser u) { return log(u,null); }

    /**
     * Logger notation for user object converted to string.
     * @param u user object
     * @param id Identifier when none is provided
     * @return log notation; for example user {#1234 'login' (First Last)}
     */
    public static final String log(KcUser u, Long id) {
        if(u != null) {
            return "user {#" + u.id() + " '" + u.login() + "' (" + u.firstName() + " " + u.lastName() + ")}";
        }
        else {
            return "user {#" + id + "}";
        }
    }

    public static final String log(MessageForwardingRule r) { return log(r,null); }

    /**
     * Logger notation for MessageForwardingRule object converted to string.
     * @param r MessageForwardingRule object
     * @param id Identifier when none is provided
     * @return log notation; for example msgfw rule {#1234 'Rule1'}
     */
    public static final String log(MessageForwardingRule r, Long id) {
        if(r != null) {
            return "msgfw rule {#" + r.getId() + " '" + r.getName() + "'}";
        }
        else {
            return "msgfw rule {#" + id + "}";
        }
    }
    
    public static final String log(DownloadPlan dp, Integer id) {
        if(dp != null) {
            return "download plan {#" + dp.getId() + " '" + dp.getName() + "'}";
        }
        else {
            return "download plan {#" + id + "}";
        }
    }
    public static final String log(DownloadPlan dp) {
    	return log(dp,null); 
	}


    /**
     * Logger notation for a bonus value converted to string.
     * @param val bonus value
     * @return bonus as price and/or duration in string format
     */
    public static final String log(BonusValue val) {

        StringBuilder result = new StringBuilder();
        // Only strictly positive parts are printed. 30 minutes and price 1.50 give "PT30M + 1.50".
        // If both are null, zero or negative, the result is empty.
        if(val.getDuration() != null && val.getDuration().compareTo(Duration.ZERO) > 0) {
            result.append(val.getDuration());
        }

        if(val.getPrice() != null && val.getPrice().compareTo(BigDecimal.ZERO) > 0) {
            if(result.length() > 0) {
                result.append(" + ");
            }
            result.append(val.getPrice());
        }

        return result.toString();
    }

    /**
     * Builds a list with all DiffNodes which are changed as String
     * @param working a (new) object which contains the temporary changes
     * @param base the object as it was before any changes
     *
     * @return string like [/singleSymbol: 'A' => 'B'], [/listOfSymbol: 'A, B' => 'B, A']. or empty string
     */
    public static final <T> String makeObjectDiff(T working, T base) {

        // working is the first argument and base the second, so the diff describes how working
        // differs from base.
        DiffNode diff = ObjectDifferBuilder.buildDefault().compare(working, base);
        if(diff.hasChanges()) {
            StringBuilder changeLog = new StringBuilder();
            // A mutable holder is needed because the anonymous visitor can't reassign a captured
            // local.
            MutableBoolean firstLoop = new MutableBoolean(true);
            diff.visit(new DiffNode.Visitor() {
                @Override
                public void node(DiffNode node, Visit visit) {
                    // Only leaf nodes are logged, so a changed parent isn't reported again
                    // alongside its changed children.
                    if(node.hasChanges() && !node.hasChildren()) {
                        Object baseValue = node.canonicalGet(base);
                        Object workingValue = node.canonicalGet(working);
                        if(!firstLoop.booleanValue()) {
                            changeLog.append(", ");
                        }
                        else {
                            firstLoop.setFalse();
                        }
                        changeLog.append(
                                "[" +
                                node.getPath() + ": '" +
                                baseValue + "' => '" +
                                workingValue + "'" +
                                "]");
                    }
                }
            });
            // The closing period is added only when something changed. No changes give an empty
            // string without a period.
            changeLog.append(".");
            return changeLog.toString();
        }
        else {
            return "";
        }
    }

    /**
     * Builds the logging message for logging which properties has changed
     * @param user User which has performed the changes
     * @param objDescription short log description of the changed object
     * @param changes changes log which has calculated bevor
     * @return the log message
     */
    public static final String formatObjectDiff(final KcUser user, final String objDescription, final String changes) {
        StringBuilder logBuilder = new StringBuilder();
        // Turns "user {#…" into "User {#…" at the start of the sentence.
        logBuilder.append(StringUtils.capitalize(log(user)));
        logBuilder.append(" has changed the properties of ");
        logBuilder.append(objDescription);       
        logBuilder.append(". ");
        logBuilder.append("Changes:");
        logBuilder.append(changes);
        return logBuilder.toString();
    }

    /**
     * Compares both collections and creates a log string in the following format:
     * <code>+'elementNew', -'elementDeleted' -> {elementNew, elementUnchanged}</code>
     * Complementary log to logCollectionDiffBrief with the list of all new state elements afterward (->)
     */
    public static final <T> String logCollectionDiffVerbose(Collection<T> oldCol, Collection<T> newCol, Function<T, String> toStringFunction) {
        return logCollectionDiffIntern(oldCol, newCol, toStringFunction, true);
    }

    /**
     * Compares both collections and creates a log string in the following format:
     * <code>+'elementNew', -'elementDeleted'</code>
     */
    public static final <T> String logCollectionDiffBrief(Collection<T> oldCol, Collection<T> newCol, Function<T, String> toStringFunction) {
        return logCollectionDiffIntern(oldCol, newCol, toStringFunction, false);
    }

    /**
     * Compares both collections and creates a log string of the changed elements.
     * <p>Newly added elements are marked with '+', deleted elements with '-'.
     * <p>Log format example:
     * <blockquote><pre>
     * +'2A', -'Off'
     * </pre></blockquote>
     *
     * @param <T> type of the collection elements
     * @param listAllElements appends the list of all new state elements after the comparison (verbose)
     */

    private static final <T> String logCollectionDiffIntern(
            Collection<T> oldCol,
            Collection<T> newCol,
            Function<T, String> toStringFunction,
            boolean listAllElements
    ) {
        // A null collection counts as empty. Duplicates collapse, and membership relies on
        // equals/hashCode of T.
        Set<T> newStateSet = new HashSet<T>(newCol == null ? Collections.emptySet() : newCol);
        Set<T> oldStateSet = new HashSet<T>(oldCol == null ? Collections.emptySet() : oldCol);

        Set<T> allElements = new HashSet<T>();
        allElements.addAll(newStateSet);
        allElements.addAll(oldStateSet);

        // The new and deleted elements are both compared by their string form when the output is
        // built below.
        List<String> newElements = CollectionUtils.subtract(newStateSet, oldStateSet).stream().map(toStringFunction).sorted().collect(Collectors.toList());
        List<String> delElements = CollectionUtils.subtract(oldStateSet, newStateSet).stream().map(toStringFunction).sorted().collect(Collectors.toList());
        List<String> allStringElements = allElements.stream().map(toStringFunction).sorted().collect(Collectors.toList());

        // Output is sorted by string form. Old {A, B} and new {B, C} give "-'A', +'C'".
        String logDiff = allStringElements.stream()
                .filter(r -> (newElements.contains(r) || delElements.contains(r)))
                .map(r -> {
                    if(newElements.contains(r)) {
                        return "+'" + r + "'"; // new
                    }
                    else if(delElements.contains(r)) {
                        return "-'" + r + "'"; // del
                    }
                    else {
                        return "'" + r + "'"; // unchanged
                    }
                })
                .collect(Collectors.joining(", "));

        // The verbose form always lists the full new state. With the example above it gives "-'A',
        // +'C' -> {B, C}", and with no change it gives " -> {B, C}".
        if(listAllElements) {
            String logNew = newStateSet.stream().map(toStringFunction).sorted().collect(Collectors.joining(", "));
            return logDiff + " -> {" + logNew + "}";
        }
        else {
            return logDiff;
        }
    }

}
