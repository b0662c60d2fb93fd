/*
 * Jackson binding target for the gateway's XML reply. The root carries code and description, and
 * the nested Info carries msgId, cost and text. Both classes ignore unknown properties, so extra
 * elements in a reply do not make parsing fail.
 */
package de.melnoto.pcon.core.notification.sms.lox24;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The gateway's XML answer to a send request: a result code with its description and, for a
 * sent message, its id, cost and text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class GwXmlResponseRoot {

    /**
     * A primitive int, so a reply without a code reads as 0 rather than null.
     */
    private int code;
    private String description;
    /**
     * Stays null when the reply has no info element, so callers must check it before reading from
     * it.
     */
    private Info info;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Info getInfo() {
        return info;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    static class Info {
        private String msgId;
        /**
         * Kept as the raw string from the reply; no number parsing happens here.
         */
        private String cost;
        private String text;

        public String getMsgId() {
            return msgId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public String getCost() {
            return cost;
        }

        public void setCost(String cost) {
            this.cost = cost;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
