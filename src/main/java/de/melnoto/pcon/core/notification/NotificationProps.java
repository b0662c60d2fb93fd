package de.melnoto.pcon.core.notification;

import java.util.Objects;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.convert.DataSizeUnit;
import org.springframework.util.unit.DataSize;
import org.springframework.util.unit.DataUnit;

@ConfigurationProperties(prefix = "pcon.mail.notification")
class NotificationProps {
    /**
     * The URL path to notification templates' images as used by web-browsers in the notification e-mail. It does not
     * include the webapp context path nor does it have a trailing '/'. Use this constant to prepend to resource names.
     */
    public static final String STATIC_RESOURCES_URL_PATH = "/res/notification";

    /**
     * The default search location for notification mail templates.
     */
    public static final String NOTIFICATION_RESOURCE_LOCATION = "classpath:/mail";

    /**
     * Optional. When null, only the default classpath location is searched. A set path is
     * normalized by PriorityResourceLoader before use.
     */
    private String templatePath;

    /**
     * A plain number in the property is read as megabytes, e.g. 5 means 5 MB.
     */
    @DataSizeUnit(DataUnit.MEGABYTES)
    private DataSize maxAttachmentSize;

    public NotificationProps(String templatePath, @DataSizeUnit(DataUnit.MEGABYTES) DataSize maxAttachmentSize) {
        this.templatePath = templatePath;
        // Falls back to 2 MB when the property is not set.
        this.maxAttachmentSize = Objects.requireNonNullElse(maxAttachmentSize, DataSize.ofMegabytes(2L));
    }

    /**
     * The path to the templates directory ('file:' prefix) or classpath location ('classpath:' prefix) which is
     * searched prior to the default notification templates location.
     */
    public String getTemplatePath() {
        return templatePath;
    }

    /**
     * The maximum size of attachments in e-mail notifications.
     */
    public DataSize getMaxAttachmentSize() {
        return maxAttachmentSize;
    }
}
