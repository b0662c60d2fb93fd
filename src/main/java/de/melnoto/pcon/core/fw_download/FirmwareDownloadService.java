package de.melnoto.pcon.core.fw_download;

import de.melnoto.pcon.core.integration.ServerResponse;
import de.melnoto.pcon.core.integration.ServerResponseJson;
import de.melnoto.pcon.core.services.pdm_in.PdmMessageDto;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.download.DownloadTarget;

/**
 * Implementations are looked up by transport name through FirmwareDownloadServiceFactory, for
 * example "UDP".
 */
public interface FirmwareDownloadService {

    /**
     * Match a PDM with an active DownloadEntry, if any, and add its data to the response.
     */
    void checkDownload(Pdm pdm, ServerResponseJson response);

    /**
     * Add meta data for the requested download to the response.
     *
     * @param req                 dto extracted from the message sent by the PDM.
     * @param responseBlueprint   the message to be sent to the PDM.
     */
    void addMetaData(PdmMessageDto req, ServerResponseJson responseBlueprint);

    /**
     * Return the requested part (raw data chunk) of the file.
     */
    ServerResponse getFilePart(PdmMessageDto request);

    void updateTransferStatus(PdmMessageDto request, DownloadTarget downloadTarget);

    /**
     * Format the WAN port.<br>
     *  Together with {@link #getWanIpHex()} it forms WANIP:WANPORT.<br>
     *
     * @return a HEX string representing the port number.
     */
    String getWanPortHex();

    /**
     * Format the WAN ip.<br>
     *  Together with {@link #getWanPortHex()} it forms WANIP:WANPORT.<br>
     *
     * @return a HEX string representing this IPv4.
     */
    String getWanIpHex();
}
