package de.melnoto.pcon.core.services.pdm_in;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;

/**
 * The class ServerResponse is a value class for server message before sending.
 */
public class ServerResponse {
    /**
     * TEXT responses carry a charset for decoding; BINARY responses never do.
     */
    public enum ContentType {
        TEXT, BINARY
    }

    private ContentType contentType;
    private Charset charset;
    private byte[] data;
    private Map<String, Object> properties;
    private String description;

    /**
     * Create a server response for binary content.
     * @param data byte array of the binary message
     * @param properties response properties
     * @param description for logging
     */
    public ServerResponse(byte[] data, Map<String, Object> properties, String description) {
        this.data = data;
        this.contentType = ContentType.BINARY;
        // Without a charset, toString() reports only the length instead of decoding the bytes.
        this.charset = null;
        this.properties = properties;
        this.description = description;
    }

    /**
     * Create a server response for text.
     * @param data byte array of the text message
     * @param charset for text response only
     * @param properties response properties
     * @param description for logging
     */
    public ServerResponse(byte[] data, Charset charset, Map<String, Object> properties, String description) {
        this.data = data;
        this.charset = charset;
        this.contentType = ContentType.TEXT;
        this.properties = properties;
        this.description = description;
    }

    public ContentType contentType() {
        return contentType;
    }

    /**
     * Read-only view of the map passed in. Later changes to that map still show through, and a
     * null map fails here.
     */
    public Map<String, Object> properties() {
        return Collections.unmodifiableMap(properties);
    }

    /**
     * Text responses decode to their content. Binary responses show only their size.
     */
    public String toString() {
        if(charset != null && data != null) {
            return new String(data, charset);
        }
        if(data != null) {
            return String.format("Binary data %d bytes long.", data.length);
        }
        return "Null data.";
    }

    /**
     * Returns the internal array, not a copy, so changes by callers alter this response.
     */
    public byte[] toByteArray() {
        return data;
    }

    public String description() {
        return description;
    }
}
