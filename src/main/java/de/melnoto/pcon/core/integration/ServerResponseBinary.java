package de.melnoto.pcon.core.integration;

import org.apache.commons.io.FileUtils;

/**
 * Server-side file or more binary data to be sent to RHL.
 */
public final class ServerResponseBinary implements ServerResponse {

    private final byte[] data;

    public ServerResponseBinary(byte[] data) {
        this.data = data;
    }

    public byte[] toBinaryMessage() {
        // Returns the stored array itself, not a copy, so later changes to it alter what gets
        // sent.
        return data;
    }

    @Override
    public String toString() {
        return "Binary data %s (%d B) long."
                .formatted(FileUtils.byteCountToDisplaySize(data.length), data.length);
    }

}
