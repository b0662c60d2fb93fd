/*
 * Config service for this partner type, plus static helpers used by the bonus requests: building
 * the token cache key and picking a localized user text out of a check response. Spring calls the
 * two setters at startup and overwrites the shared static URIs only when the matching property is
 * set. Text lookup reads the array at /checkState/translations and tries languages in a fixed
 * order.
 */
package de.melnoto.pcon.features.partners.feratel;

import de.melnoto.pcon.features.partners.PartnersConfigurationServiceBase;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.AreaPartnerType;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

@Service
class FeratelConfigService
        extends PartnersConfigurationServiceBase<FeratelConfigDto> {
    public static final String USER_TEXT_RESPONSE_FIELD = "userText";

    public FeratelConfigService() {
        super(AreaPartnerType.FERATEL);
    }

    /** Setting pcon.partner.feratel.api-base; unset keeps FeratelConfigDto.API_BASE. */
    @Value("${pcon.partner.feratel.api-base:#{null}}")
    void setApiBase(@Nullable URI apiBase) {
        // Assigning to a static field makes the override apply to every config instance and every
        // area.
        FeratelConfigDto.API_BASE = Objects.requireNonNullElse(apiBase, FeratelConfigDto.API_BASE);
    }

    /** Setting pcon.partner.feratel.auth-uri; unset keeps FeratelConfigDto.AUTH_URI. */
    @Value("${pcon.partner.feratel.auth-uri:#{null}}")
    void setAuthUri(@Nullable URI authUri) {
        FeratelConfigDto.AUTH_URI = Objects.requireNonNullElse(authUri, FeratelConfigDto.AUTH_URI);
    }

    @Override
    public FeratelConfigDto newDefaultConfig() {
        return new FeratelConfigDto();
    }

    /**
     * Example: area 7 with config version 3 gives "feratel/7/3". Because saving raises the
     * version, a token cached under the old credentials' key is no longer looked up.
     */
    public static String createTokenId(Area area, FeratelConfigDto config) {
        return "feratel/" + area.getId() + "/" + config.version();
    }

    public static Optional<String> extractUserText(
            ObjectNode feratelResponse,
            Optional<String> language) {

        // Fallback order: requested language, German, English, any language
        if (feratelResponse.at("/checkState/translations") instanceof ArrayNode userTexts
                && !userTexts.isEmpty()) {
            // Without a requested language "de" is used, so the first two attempts are the same.
            // Example: for entries {language:"fr",name:"A"} and {language:"EN",name:"B"} with "it"
            // requested, "it" and "de" miss and "en" matches case-insensitively, giving "B". The
            // blank last attempt accepts any entry.
            return findStateText(userTexts, language.orElse("de"))
                    .or(() -> findStateText(userTexts, "de"))
                    .or(() -> findStateText(userTexts, "en"))
                    .or(() -> findStateText(userTexts, ""));
        } else {
            // A missing path yields a missing node, not an ArrayNode, so it lands here just like a
            // non-array value or an empty array.
            return Optional.empty();
        }
    }

    private static Optional<String> findStateText(
            ArrayNode textBlock,
            String language) {

        // A blank language accepts every entry; otherwise the entry's language must match.
        Predicate<ObjectNode> pred = StringUtils.isBlank(language)
                ? (n) -> true
                : new LanguagePredicate(language);

        // Each element is cast to ObjectNode, so a non-object element throws ClassCastException.
        // An entry without "name" yields empty, even when other entries have a name.
        return textBlock
                .valueStream()
                .map(v -> (ObjectNode) v)
                .filter(pred)
                .findAny()
                .flatMap(
                        n -> Optional.ofNullable(n.get("name")).map(
                                JsonNode::asString));
    }

    private static class LanguagePredicate implements Predicate<ObjectNode> {
        private String lang;

        public LanguagePredicate(String lang) {
            this.lang = lang;
        }

        @Override
        public boolean test(ObjectNode t) {
            // An entry without "language" never matches. The comparison ignores case, so "DE"
            // matches "de".
            return Optional.ofNullable(t.get("language"))
                    .map(JsonNode::asString)
                    .map(l -> Strings.CI.equals(lang, l))
                    .orElse(false);
        }
    }
}
