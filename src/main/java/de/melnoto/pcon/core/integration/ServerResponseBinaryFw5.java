package de.melnoto.pcon.core.integration;

import org.apache.commons.io.FileUtils;

/**
 * Server-side file or more binary data to be sent to RHL.
 *
 * @param data        Binary data to send.
 * @param pdmNumber   PDM number.
 * @param firstBlock  Serial number of the first block send in this message.
 * @param blockSize   Fixed block size for the whole file.
 * @param firmwareType inner PDM firmware type.
 */
public record ServerResponseBinaryFw5(
        byte[] data,
        Integer pdmNumber,
        Integer firstBlock,
        Integer blockSize,
        String firmwareType
) implements ServerResponse {

    public byte[] toBinaryMessage() {
        return data;
    }

    @Override
    public String toString() {
        // Number of blocks rounded up. For example, 1000 B with blockSize 256 gives 4 blocks, and
        // with firstBlock 10 the range is 10 - 13. A null blockSize throws on unboxing and zero
        // throws ArithmeticException.
        final int nrOfBlocks = Math.ceilDiv(data.length, blockSize);
        final int lastBlockNumber = firstBlock + nrOfBlocks - 1;

        return "Firmware 5 (%s) data blocks %d - %d (%d), %s (%d B) long"
                .formatted(firmwareType, firstBlock, lastBlockNumber, nrOfBlocks,
                        FileUtils.byteCountToDisplaySize(data.length), data.length);
    }

}
