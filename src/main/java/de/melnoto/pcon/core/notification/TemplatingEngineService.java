package de.melnoto.pcon.core.notification;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.core.msg_fw.MessageForwardingRuleDefinition;
import de.melnoto.pcon.features.bonus.utils.JsonUtils;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.StatusMessage;
import de.melnoto.pcon.ui.data_tables.export.AppProps;
import de.melnoto.pcon.ui.services.I18nService;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.FormatStyle;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.LocalizedResourceHelper;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;
import org.thymeleaf.spring6.SpringTemplateEngine;
import org.thymeleaf.templatemode.TemplateMode;

import tools.jackson.databind.JsonNode;

/**
 * Takes care of composing Thymeleaf-based notification contents.
 */
@Service
class TemplatingEngineService {
    private static final Logger log = LoggerFactory.getLogger(TemplatingEngineService.class);
    private static final String INVALID_TEMPLATE_USER_TEXT =
            "Template is invalid. Please contact your system administrator.";
    // e.g. "cid:abc_de.png".
    private static final Pattern CID_PATTERN = Pattern.compile("cid:([\\w\\-\\.]+)");

    private MailProps mailProps;
    private NotificationProps notificationProps;
    private JavaMailSender javaMailSender;
    private I18nService i18n;
    private TemplateEngine templateEngine;
    private final LocalizedResourceHelper resourceLoaderHelper;
    private final String serverName;
    private final URI serverUri;
    private final URI pconAppUri;

    /**
     * Constructor with mandatory dependencies.
     * @param mailProps service containing mail-related environment properties
     * @param notificationProps service containing notification-related environment properties
     * @param javaMailSender service override for 'javaMailSender' Spring bean
     * @param i18n I18N service
     * @param resourceLoader override for 'resourceLoader' Spring bean
     * @param appProps Spring service containing application properties
     * @throws URISyntaxException if appProps.url is invalid
     */
    public TemplatingEngineService(
            MailProps mailProps,
            NotificationProps notificationProps,
            JavaMailSender javaMailSender,
            I18nService i18n,
            PriorityResourceLoader resourceLoader,
            AppProps appProps
    ) throws URISyntaxException {
        this.mailProps = mailProps;
        this.notificationProps = notificationProps;
        this.javaMailSender = javaMailSender;
        this.i18n = i18n;
        // Also assigns the templateEngine field as a side effect. It only needs the static
        // resolver setup, so it can run before the remaining fields are set.
        this.templateEngine = createEmailTemplateEngine();
        this.resourceLoaderHelper = new LocalizedResourceHelper(resourceLoader);
        this.serverName = appProps.getName();
        this.serverUri = appProps.getUrl().toURI();
        // Base for all in-app links: the application URL plus one "control" segment, e.g. a base
        // ending in "/app" becomes "/app/control".
        this.pconAppUri = UriComponentsBuilder
                .fromUriString(appProps.getUrl().toString())
                .pathSegment("control")
                .build()
                .toUri();
    }

    /**
     * Creates a plain text MIME e-mail message that is ready to be sent.
     * @param recipient e-mail address of the recipient
     * @param subject subject of the message
     * @param body plain text body of the message
     * @return composed MimeMessage
     */
    public MimeMessage composePlainTextMessage(
            final String recipient,
            final String subject,
            final String body
    ) {
        MimeMessage mimeMessage = javaMailSender.createMimeMessage();
        try {
            // Not multipart, so this message can carry only the text body, with no inline images
            // or attachments.
            final MimeMessageHelper message
                    = new MimeMessageHelper(mimeMessage, false, StandardCharsets.UTF_8.name());
            message.setFrom(mailProps.getFrom());
            message.setTo(recipient);
            message.setSubject(subject);
            message.setText(body);
            return mimeMessage;
        } catch (final Exception e) {
            // Any failure, checked or not, is rethrown unchecked, so callers never see
            // MessagingException from this method.
            throw new IllegalStateException("Cannot create MIME message.", e);
        }
    }

    /**
     * Creates a MIME e-mail message object for status forwarding that is ready to be sent.
     * @param recipients map containing TO, CC and BCC recipients
     * @param rule message forwarding rule to be used
     * @param status status message to be processed as human-readable notification
     * @return composed MimeMessage
     */
    public MimeMessage composeStatusForwardingMimeMessage(
            Map<Message.RecipientType, List<String>> recipients,
            MessageForwardingRuleDefinition rule,
            StatusMessage status
    ) {
        MimeMessage mimeMessage = javaMailSender.createMimeMessage();
        try {
            // Multipart is required because fillMimeMessageWithCids adds inline images. A
            // non-multipart helper would reject addInline.
            MimeMessageHelper mimeMessageHelper =
                    new MimeMessageHelper(mimeMessage, true /* multipart */, StandardCharsets.UTF_8.name());
            mimeMessageHelper.setFrom(mailProps.getFrom());
            // A recipient type missing from the map becomes an empty array rather than null.
            mimeMessageHelper.setTo(extractRecipients(recipients, Message.RecipientType.TO));
            mimeMessageHelper.setCc(extractRecipients(recipients, Message.RecipientType.CC));
            mimeMessageHelper.setBcc(extractRecipients(recipients, Message.RecipientType.BCC));

            Context ctx = createStatusForwardingContext(rule, status);
            fillMimeMessageWithCids("status_forwarding", mimeMessageHelper, ctx);
            return mimeMessage;
        } catch (final Exception e) {
            throw new IllegalStateException("Cannot create MIME message.", e);
        }
    }

    /**
     * Get recipient address array from map.
     * @param recipients Map containing RecipientType to list of e-mail addresses
     * @param type RecipientType to be extracted
     * @return String array containing addresses or empty array if not existing
     */
    public String[] extractRecipients(Map<Message.RecipientType, List<String>> recipients, Message.RecipientType type) {
        // A type with no entry, or a null list, gives an empty array. The map itself must not be
        // null.
        return Optional.ofNullable(recipients.get(type))
                       .map(r -> r.toArray(new String[0]))
                       .orElse(ArrayUtils.EMPTY_STRING_ARRAY);
    }

    /**
     * Creates a SMS for status forwarding that is ready to be sent.
     * @param rule message forwarding rule to be used
     * @param status status message to be processed as human-readable notification
     * @return SMS text
     */
    public String composeStatusForwardingSMS(MessageForwardingRuleDefinition rule, StatusMessage status) {
        // Reuses the e-mail context but renders the single-line TEXT template, so the SMS never
        // contains line breaks.
        Context ctx = createStatusForwardingContext(rule, status);
        return processSingleLineTextTemplate("status_forwarding_sms", ctx);
    }

    /**
     * Creates a MIME e-mail for logbook export job results.
     * @param resultFile the result file (may not be attached if too large).
     * @param owner user that shall be informed
     * @param locale target locale that shall be used for text elements
     * @return composed MimeMessage
     * @throws MessagingException if the message cannot be composed
     */
    public MimeMessage composeLogbookExportMail(File resultFile, KcUser owner, Locale locale)
            throws MessagingException {
        // Unlike the other compose methods, failures here propagate as MessagingException instead
        // of being wrapped.
        MimeMessage mimeMessage = javaMailSender.createMimeMessage();
        MimeMessageHelper mimeMessageHelper =
                new MimeMessageHelper(mimeMessage, true /* multipart */, StandardCharsets.UTF_8.name());
        mimeMessageHelper.setFrom(mailProps.getFrom());
        mimeMessageHelper.setTo(owner.email());

        // Attached only when the file exists and is strictly smaller than the limit, so a file
        // exactly at the limit goes by link only. The template learns this through
        // "fileIsAttached".
        boolean attachFile = resultFile.exists() && (resultFile.length()
                                                     < notificationProps.getMaxAttachmentSize().toBytes());
        Context ctx = new Context(locale);
        addStandardVariablesToTemplateContext(ctx);
        // Built even when the file is attached or missing. Only the file name is used, e.g.
        // "x.zip" gives server URL plus "/file/download/job/x.zip".
        String downloadUrlString = UriComponentsBuilder.fromUri(serverUri)
                .pathSegment("file", "download", "job")
                .pathSegment(resultFile.toPath().getFileName().toString())
                .build()
                .toString();
        ctx.setVariable("downloadUrl", downloadUrlString);
        ctx.setVariable("fileIsAttached", attachFile);
        // The current time in the owner's time zone, with the zone dropped before formatting.
        ctx.setVariable("dateTime",
                i18n.formatTime(FormatStyle.SHORT, ZonedDateTime.now(owner.timeZone()).toLocalDateTime(), locale));

        fillMimeMessageWithCids("logbook_export", mimeMessageHelper, ctx);

        // The attachment is added after the body and inline images have been set.
        if (attachFile) {
            mimeMessageHelper.addAttachment(resultFile.getName(), resultFile);
        }
        return mimeMessage;
    }

    private Context createStatusForwardingContext(MessageForwardingRuleDefinition rule, StatusMessage status) {
        Pdm pdm = status.getPdm();
        // All localized resources and formatting for this message follow the rule's language, not
        // the recipient's.
        Locale locale = Locale.forLanguageTag(rule.languageTag());
        final Context ctx = new Context(locale);

        // Helper map for URI building
        Map<String, Integer> uriBuilderVars = Map.of(
                "areaId", pdm.getZone().getArea().getId(),
                "pdmId", pdm.getId(),
                "ruleId", rule.id()
        );

        // Add variables into context to be used by template renderer
        addStandardVariablesToTemplateContext(ctx);
        ctx.setVariable("alertType", status.getMessageConfig().getAlertType().name());
        // The status reason is stored as JSON text and parsed here. The message number is narrowed
        // to short for the lookup.
        ctx.setVariable("statusText",
                i18n.getStatusMessageFullText(
                        status.getMessageConfig().getNumber().shortValue(),
                        JsonUtils.readValue(status.getReason(), JsonNode.class),
                        locale)
        );
        ctx.setVariable("statusNumber", status.getMessageConfig().getNumber());

        ctx.setVariable("ruleName", rule.name());
        // E.g. areaId 5 and ruleId 12 give the control URI plus "/areas/5/msgs/edit/12".
        final UriComponents ruleUric = UriComponentsBuilder.fromUri(pconAppUri)
                .pathSegment("areas", "{areaId}", "msgs", "edit", "{ruleId}")
                .buildAndExpand(uriBuilderVars);
        ctx.setVariable("ruleUrl", ruleUric.toUriString());

        ctx.setVariable("pdmName", pdm.getName());
        ctx.setVariable("pdmNumber", pdm.getNumber());
        final UriComponents pdmUric = UriComponentsBuilder.fromUri(pconAppUri)
                .pathSegment("pdms", "{pdmId}", "runtime")
                .buildAndExpand(uriBuilderVars);
        ctx.setVariable("pdmUrl", pdmUric.toUriString());

        ctx.setVariable("areaName", pdm.getZone().getArea().getName());
        // The area number shown is the same id used in the area URLs.
        ctx.setVariable("areaNumber", pdm.getZone().getArea().getId());
        final UriComponents areaUric = UriComponentsBuilder.fromUri(pconAppUri)
                .pathSegment("areas", "{areaId}", "info")
                .buildAndExpand(uriBuilderVars);
        ctx.setVariable("areaUrl", areaUric.toUriString());

        // PDM time is shown in the time zone configured on the rule.
        ctx.setVariable("dateTime",
                i18n.formatTime(FormatStyle.SHORT, status.getPdmTime(), rule.userTimeZone(), locale));
        ctx.setLocale(locale);
        return ctx;
    }

    /**
     * Add common variables into context to be used by template renderer.
     * @param ctx Context to be modified
     */
    private void addStandardVariablesToTemplateContext(Context ctx) {
        ctx.setVariable("serverName", serverName);
        ctx.setVariable("serverUrl", serverUri.toString());
        ctx.setVariable("pconUrl", pconAppUri.toString());

        // Splitting drops the empty leading part, giving "res" and "notification", so the image
        // base is the server URL plus "/res/notification".
        String[] resPathSegments = StringUtils.split("/res/notification", "/");
        UriComponents imageUric =
                UriComponentsBuilder.fromUri(serverUri).pathSegment(resPathSegments).build();
        ctx.setVariable("imageUrl", imageUric.toUriString());
    }

    /**
     * Fill existing MIME message helper with body and subject and attach the CIDs referenced in the template.
     * @param templateNamePrefix name prefix of the Thymeleaf template
     * @param mimeMessageHelper object to fill with CIDs
     * @param context object to use within Thymeleaf engine call
     * @throws MessagingException if the message cannot be filled
     */
    private void fillMimeMessageWithCids(
            String templateNamePrefix,
            MimeMessageHelper mimeMessageHelper,
            Context context
    ) throws MessagingException {
        // Looks up "<prefix>_body" with the ".html" suffix, trying the most specific locale
        // variant first and falling back to the unlocalized file.
        Resource bodyResource =
                resourceLoaderHelper.findLocalizedResource(templateNamePrefix + "_body",
                                                           templateModeToSuffix(TemplateMode.HTML),
                                                           context.getLocale());
        log.debug("Template '{}_body' will be read from '{}'", templateNamePrefix, bodyResource);
        // If reading fails, the error text itself is rendered and sent as the body.
        String bodyTemplate = readResourceToString(bodyResource);
        mimeMessageHelper.setText(processTemplateFromContent(bodyTemplate, TemplateMode.HTML, context), true);
        // The subject comes from "<prefix>_subject.txt", collapsed to a single line.
        mimeMessageHelper.setSubject(processSingleLineTextTemplate(templateNamePrefix + "_subject", context));

        // Must run after setText so mail readers can resolve the inline references. Scans the raw
        // template, so only literal "cid:" references get attached, not ones built during
        // rendering.
        attachCids(bodyTemplate, context.getLocale(), mimeMessageHelper);
    }

    /**
     * Scan template text for CID references and add CIDs to MimeMessageHelper. The resource for each CID is looked up
     * by its name (without extension) as locale-dependent item.
     * @param bodyTemplate content to be processed
     * @param locale locale to use
     * @param mimeMessageHelper object using the CIDs
     * @throws MessagingException if mimeMessageHelper cannot process CIDs
     */
    private void attachCids(String bodyTemplate, Locale locale, MimeMessageHelper mimeMessageHelper)
            throws MessagingException {
        // The set keeps each image once even when the body references it several times.
        HashSet<String> cids = new HashSet<>();
        Matcher cidMatcher = CID_PATTERN.matcher(bodyTemplate);
        while (cidMatcher.find()) {
            cids.add(cidMatcher.group(1));
        }
        if (log.isTraceEnabled() && !cids.isEmpty()) {
            log.trace("Found CIDs: {}.", cids.stream().collect(Collectors.joining(", ")));
        }

        for (String cidName : cids) {
            log.debug("Attaching '{}'.", cidName);
            // Each referenced name needs an extension, e.g. "abc_de.png" splits into resource
            // "abc_de" and suffix ".png".
            int suffixStart = FilenameUtils.indexOfExtension(cidName);
            String resourceName = cidName.substring(0, suffixStart);
            String resourceSuffix = "." + cidName.substring(suffixStart + 1);
            Resource resource = resourceLoaderHelper.findLocalizedResource(resourceName, resourceSuffix, locale);
            // The content ID is the full name with extension, matching the "cid:" reference in the
            // body.
            mimeMessageHelper.addInline(cidName, resource);
        }
    }

    /**
     * Process a text template resource and reduce the result to a single line.
     * @param templateNamePrefix name of the template resource (without locale and suffix)
     * @param ctx object to use within Thymeleaf engine call
     * @return rendered template text
     */
    private String processSingleLineTextTemplate(String templateNamePrefix, Context ctx) {
        Resource resource = resourceLoaderHelper.findLocalizedResource(templateNamePrefix, templateModeToSuffix(
                TemplateMode.TEXT), ctx.getLocale());
        String template = readResourceToString(resource);

        String templateProcessingResult = processTemplateFromContent(template, TemplateMode.TEXT, ctx);
        // Make sure that line breaks are removed
        return StringUtils.normalizeSpace(templateProcessingResult);
    }

    /**
     * Process a template with known content. Note that this internally prefixes the content with its mode.
     * @param templateContent literal content which will be processed itself
     * @param mode template mode
     * @param context object to use within Thymeleaf engine call
     * @return rendered template text
     */
    private String processTemplateFromContent(String templateContent, TemplateMode mode, Context context) {
        // The mode prefix, e.g. "HTML:" followed by the content, selects the matching resolver,
        // which strips the prefix again before parsing.
        String templateAndMode = mode.name() + ThymeleafStringResolver.ITEM_SEPARATOR + templateContent;
        return templateEngine.process(templateAndMode, context);
    }

    /**
     * Convert {@link TemplateMode} values into file name suffixes (like ".html", ".txt"). This method SHOULD only
     * be used for templates used in e-mails!
     * @param mode template mode. DO NOT pass an unknown mode, an error is logged and the invalid template text is
     * returned instead of a suffix!
     * @return a file name suffix for the given mode
     */
    private static String templateModeToSuffix(TemplateMode mode) {
        String suffix;
        switch (mode) {
            case HTML ->
                suffix = ".html";
            case TEXT ->
                suffix = ".txt";
            default -> {
                // We do NOT implement any other content that would occur..
                log.error("Mode {} is not supported for e-mail templates.", mode);
                suffix = INVALID_TEMPLATE_USER_TEXT;
            }
        }
        return suffix;
    }

    /**
     * Read content from a template resource and return it as a String.
     * @param resource template to read (shall be a template file)
     * @return content of the resource or some user text (to be sent out via some communication medium) if something
     * went wrong
     */
    private String readResourceToString(Resource resource) {
        String templateContent;
        try (InputStream in = resource.getInputStream()) {
            templateContent = IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("Cannot read notification template's resource '{}'.", resource);
            templateContent = INVALID_TEMPLATE_USER_TEXT;
        }
        return templateContent;
    }

    /**
     * Creates the Thymeleaf e-mail template engine with resolvers for HTML and TEXT content prefixed with their mode.
     * The template engine member variable is set as well.
     *
     * @return Thymeleaf template engine for e-mail body/subject processing
     */
    private TemplateEngine createEmailTemplateEngine() {
        ThymeleafStringResolver htmlTemplateResolver = new ThymeleafStringResolver();
        // The two resolvers accept disjoint prefixes, so the order only fixes which one is asked
        // first.
        htmlTemplateResolver.setOrder(1);
        htmlTemplateResolver.setResolvablePatterns(Set.of(TemplateMode.HTML.name() + ThymeleafStringResolver.ITEM_SEPARATOR));
        htmlTemplateResolver.setTemplateMode(TemplateMode.HTML);
        // The template "name" is the whole content, so nothing is cached and every call parses the
        // template anew.
        htmlTemplateResolver.setCacheable(false);
        htmlTemplateResolver.setName("E-mail: HTML");

        ThymeleafStringResolver textTemplateResolver = new ThymeleafStringResolver();
        textTemplateResolver.setOrder(2);
        textTemplateResolver.setResolvablePatterns(Set.of(TemplateMode.TEXT.name() + ThymeleafStringResolver.ITEM_SEPARATOR));
        textTemplateResolver.setTemplateMode(TemplateMode.TEXT);
        textTemplateResolver.setCacheable(false);
        textTemplateResolver.setName("E-mail: TEXT");

        // Stored in the field and returned, and the constructor assigns the field again from the
        // return value.
        templateEngine = new SpringTemplateEngine();
        // Template resolver priority is defined by order
        templateEngine.addTemplateResolver(htmlTemplateResolver);
        templateEngine.addTemplateResolver(textTemplateResolver);

        return templateEngine;
    }

}
