/*
 * Serves firmware and data files to a PDM over UDP in two steps. addMetaData finds the download
 * entry for the device and target, writes the block count, transmission size, file length,
 * activation date and CRC into a JSON response, and marks the entry in progress. getFilePart later
 * turns a requested block range into a byte offset and length and returns those bytes in a binary
 * response. Both steps resolve the target through getTarget and choose the storage path with the
 * same APP rule, so the bytes sent match the metadata.
 */
package de.melnoto.pcon.core.fw_download;

import de.melnoto.pcon.core.integration.ServerResponseBinaryFw5;
import de.melnoto.pcon.core.integration.ServerResponseJson;
import de.melnoto.pcon.core.services.pdm_in.PdmMessageDto;
import de.melnoto.pcon.core.services.pdm_in.SoftwareDataProvider;
import de.melnoto.pcon.model.download.DownloadEntry;
import de.melnoto.pcon.model.download.DownloadPlan;
import de.melnoto.pcon.model.download.DownloadStatus;
import de.melnoto.pcon.model.download.DownloadTarget;
import de.melnoto.pcon.model.download.SoftwareItem;

import java.time.LocalDate;
import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * UDP binary download protocol.
 *
 * <p> The firmware is split into blocks of 256 bytes each. The number of blocks, the transmission size in blocks,
 * the file size and the CRC are sent to the PDM as metadata. The PDM then requests block ranges of the file.
 */
@Service("pdmFirmwareDownloadUdp")
public class FirmwareDownloadServiceUdp extends FirmwareDownloadServiceIp {

    private static final Logger logger = LoggerFactory.getLogger(FirmwareDownloadServiceUdp.class);

    @Autowired
    private SoftwareDataProvider swDataProvider;

    /**
     * Offsets and block counts in both the metadata and the block requests are multiples of this
     * length, so changing it changes what the PDM has to request.
     */
    private static final int BLOCK_LENGTH_IN_BYTES = 256;

    /**
     * Number of blocks the PDM is told to fetch per cycle, sent as the four-digit
     * transmission-size value.
     */
    private static final int TRANSMITION_SIZE_IN_BLOCKS = 50;

    /**
     * Host and UDP port come from the WAN properties and are handed to the IP base class.
     */
    public FirmwareDownloadServiceUdp(WanProps config) {
        super(config.getIp(), config.getUdpPort());
    }

    /**
     * Answer with total length of the data and number of required blocks.
     */
    @Override
    @Transactional
    public void addMetaData(PdmMessageDto message, ServerResponseJson response) {
        Optional<DownloadEntry> downloadEntryO = getFirmwareDescription(message.getPdm(), getTarget(message));
        if (downloadEntryO.isPresent()) {
            DownloadEntry downloadEntry = downloadEntryO.get();

            SoftwareItem swi;
            // For any APP other than "CPU7", the third character of APP selects the software item,
            // e.g. "XY1" gives part "1". substring throws if APP is shorter than three characters.
            if (message.getApp() != null && !message.getApp().equals("CPU7")) {
                String part = message.getApp().substring(2, 3);
                swi = swDataProvider.getSoftwareItem(downloadEntry.getPlan().getSoftwareDescription(), part);
                // The part is stored as the entry's path; getFilePart derives the same part from
                // APP again.
                downloadEntry.setPath(part);
            } else {
                swi = swDataProvider.getSoftwareItem(downloadEntry.getPlan().getSoftwareDescription(), downloadEntry.getPath());
            }

            DownloadPlan plan = downloadEntry.getPlan();
            appendFwMetaDataToResponse(response, plan.getDownloadTarget(), swi.getLength(),
                    plan.getActivationDate(), swi.getCrc());

            // Set only after the metadata is appended; when no entry exists, no status is changed.
            downloadEntry.setStatus(DownloadStatus.IN_PROGRESS);

            if (logger.isTraceEnabled()) {
                int fileSizeInBytes = swi.getLength();
                // Trace output only, e.g. 1000 bytes gives ceil(1000/256) = 4 blocks and
                // ceil(4/50) = 1 cycle.
                int numberOfBlocks = (int) Math.ceil(fileSizeInBytes / (double) BLOCK_LENGTH_IN_BYTES);

                logger.trace("The data from path '{}', {} bytes long will be send as {} blocks in {} cycles.",
                        downloadEntry.getPath(), fileSizeInBytes, numberOfBlocks, (int) Math.ceil(numberOfBlocks / (double) TRANSMITION_SIZE_IN_BLOCKS));
            }
        } else {
            logger.warn("Requested download item doesn't exist. Sending fake data.");
            // Placeholder metadata: length 0 (so "0000" blocks), an activation date seven days
            // back and CRC "0000". getTarget can still throw here.
            appendFwMetaDataToResponse(response, getTarget(message), 0, LocalDate.now().minusDays(7), "0000");
        }
    }

    private void appendFwMetaDataToResponse(ServerResponseJson response, DownloadTarget target, int fileSizeInBytes,
                                            LocalDate activatDate, String crc) {
        // Rounds up so a partial last block counts, e.g. 70000 bytes gives 273.4 and so 274
        // blocks, written as "0274". %04d pads but never truncates, so counts above 9999 come out
        // wider.
        int numberOfBlocks = (int) Math.ceil(fileSizeInBytes / (double) BLOCK_LENGTH_IN_BYTES);
        char fwSpecChar = getFirmwateTypeSpecificMnemonicLetter(target);

        // The key letter depends on the target, giving FMB/FMS, FDB/FDS or FXB/FXS.
        response.append(String.format("F%1$cB", fwSpecChar), String.format("%1$04d", numberOfBlocks));
        response.append(String.format("F%1$cS", fwSpecChar), String.format("%1$04d", TRANSMITION_SIZE_IN_BLOCKS));
        // Length as six hex digits, e.g. 70000 becomes "011170".
        response.append("AFB", String.format("%06X", fileSizeInBytes));
        response.append("DGA", activatDate.format(DGA_TIME_FORMATTER));
        response.append("FCC", crc);
    }

    /**
     * Return the requested block range of the firmware file, or no data if there is no download entry.
     */
    @Override
    @Transactional(readOnly = true)
    public ServerResponseBinaryFw5 getFilePart(PdmMessageDto message) {

        // Parsing throws IllegalStateException before any lookup if the range mnemonic is missing
        // or malformed.
        int[] requiredBlocks = parseDownloadOffset(message);
        int[] filePositions = calculateFileOffsets(requiredBlocks);
        int filePartStartOffset = filePositions[0];
        int filePartLength = filePositions[1];

        DownloadTarget target = getTarget(message);
        Optional<DownloadEntry> downloadEntry = getFirmwareDescription(message.getPdm(), getTarget(message));
        byte[] filePart = null;

        if (downloadEntry.isPresent()) {
            String storagePath;
            // Same APP rule as addMetaData, so blocks are read from the same storage path the
            // metadata was built from.
            if (message.getApp() != null && !message.getApp().equals("CPU7")) {
                String part = message.getApp().substring(2, 3);
                storagePath = part;
            } else {
                storagePath = downloadEntry.get().getPath();
            }
            filePart = getFilePartData(message.getPdm(), target, filePartStartOffset, filePartLength, storagePath);
        } else {
            // With no entry, an empty payload is returned that is still tagged with the requested
            // start block.
            filePart = ArrayUtils.EMPTY_BYTE_ARRAY;
        }

        // The response key FMD, FDD or FXD matches the mnemonics read by parseDownloadOffset.
        return new ServerResponseBinaryFw5(filePart, message.getPdm().getNumber(), requiredBlocks[0],
                BLOCK_LENGTH_IN_BYTES, String.format("F%cD", getFirmwateTypeSpecificMnemonicLetter(target)));
    }

    /**
     * FML or FMD marks a modem download regardless of DLT. Otherwise DLT codes 1 to 5 map to
     * targets, or a bare APP means the PDM itself. An unknown DLT, or none of these fields, ends
     * in UnsupportedOperationException, so callers never receive null.
     */
    private DownloadTarget getTarget(PdmMessageDto message) {
        DownloadTarget result = null;

        if (message.getFml() == null && message.getFmd() == null) {
            if (message.getDlt() != null) {
                switch (message.getDlt()) {

                    case 1:
                    case 4:
                        result = DownloadTarget.CONFIG;
                        break;

                    case 2:
                        result = DownloadTarget.PRINTER_1;
                        break;

                    case 3:
                        result = DownloadTarget.COIN_SELECTOR_DATA;
                        break;

                    case 5:
                        result = DownloadTarget.CARD_READER_1;
                        break;

                    default:
                        logger.error("Meaning of value '{}' in mnemonic DLT is not know and cannot be processed", message.getDlt());
                }
            } else if (message.getApp() != null) {
                result = DownloadTarget.PDM;
            }
        } else {
            result = DownloadTarget.MODEM;
        }

        if (result != null) {
            return result;
        } else {
            throw new UnsupportedOperationException("It is not possible to determinde download type from PDM message.");
        }
    }

    /**
     * MODEM maps to 'M', PDM to 'X', and the device and config targets to 'D'. Any other target
     * throws IllegalStateException.
     */
    private char getFirmwateTypeSpecificMnemonicLetter(DownloadTarget target) {
        char deviceSpecificletter;
        switch (target) {
        case MODEM:
            deviceSpecificletter = 'M';
            break;
        case PRINTER_1:
        case CARD_READER_1:
        case COIN_SELECTOR_DATA:
        case CONFIG:
            deviceSpecificletter = 'D';
            break;
        case PDM:
            deviceSpecificletter = 'X';
            break;
        default:
            throw new IllegalStateException(String.format("Operation %s is not supported by UDP FW update.", target.toString()));
        }
        return deviceSpecificletter;
    }

    /**
     * The first present of FMD, FDD and FXD wins. It must start with eight digits, start and end
     * block, e.g. "00010050" gives [1, 50]. Characters after the eighth are ignored, and shorter
     * or non-numeric input throws IllegalStateException.
     */
    private int[] parseDownloadOffset(PdmMessageDto message) {
        String blockRange = null;
        if (message.getFmd() != null) {
            blockRange = message.getFmd();
        } else if (message.getFdd() != null) {
            blockRange = message.getFdd();
        } else if (message.getFxd() != null) {
            blockRange = message.getFxd();
        } else {
            throw new IllegalStateException("None of mnemonics defines required block range");
        }

        try {
            int startBlockNr = Integer.parseInt(blockRange.substring(0, 4));
            int endBlockNr = Integer.parseInt(blockRange.substring(4, 8));
            return new int[] {startBlockNr, endBlockNr};

        } catch (Exception e) {
            throw new IllegalStateException(String.format("Invalid block range %s.", blockRange));
        }
    }

    /**
     * @return [filePartOffset, filePartLength]
     */
    private int[] calculateFileOffsets(int[] blockRange) {
        // Block numbers are 1-based and the range is inclusive, e.g. [1, 50] gives offset 0 and
        // length 12800, and [51, 100] gives offset 12800 and length 12800.
        int startBlockNr = blockRange[0];
        int endBlockNr = blockRange[1];

        // Inclusive count, so a single block such as [7, 7] gives 1.
        int blockCount = endBlockNr - startBlockNr + 1;

        int filePartStartOffset = (startBlockNr - 1) * BLOCK_LENGTH_IN_BYTES;
        int filePartLength = blockCount * BLOCK_LENGTH_IN_BYTES;

        return new int[]{filePartStartOffset, filePartLength};
    }
}
