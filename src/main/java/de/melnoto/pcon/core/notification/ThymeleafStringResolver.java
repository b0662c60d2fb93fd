package de.melnoto.pcon.core.notification;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.thymeleaf.IEngineConfiguration;
import org.thymeleaf.templateresolver.StringTemplateResolver;
import org.thymeleaf.templateresource.ITemplateResource;

/**
 * Template resolver for content which is delivered with the template itself. Template content
 * is expected to be prefixed with template type (e.g. "{@code TEXT:}",{@code HTML:}).
 */
class ThymeleafStringResolver extends StringTemplateResolver {
    /**
     * Separates the mode name from the content, e.g. "TEXT:" or "HTML:".
     */
    public static final String ITEM_SEPARATOR = ":";

    /**
     * {@inheritDoc}
     */
    @Override
    protected ITemplateResource computeTemplateResource(
            final IEngineConfiguration configuration,
            final String ownerTemplate,
            final String templateContent,
            final Map<String, Object> templateResolutionAttributes
    ){
        // Strip the mode prefix before handing the content over
        String templateRealContent = StringUtils.substringAfter(templateContent, ITEM_SEPARATOR);
        // Only the first separator is removed, so the content may contain colons itself, e.g.
        // "TEXT:a:b" yields "a:b".
        return super.computeTemplateResource(configuration, ownerTemplate, templateRealContent,
                                             templateResolutionAttributes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean computeResolvable(final IEngineConfiguration configuration, final String ownerTemplate, final String templateContent, final Map<String,Object> templateResolutionAttributes) {
        // A case-sensitive plain prefix check replaces the inherited pattern matching. Content
        // without this resolver's prefix is left to the next resolver.
        return getResolvablePatterns().stream()
                .anyMatch(pat -> Strings.CS.startsWith(templateContent, pat));
    }
}
