/*
 * Bundles parsed devices with the meta data choosing how they are stored.
 */
package de.melnoto.pcon.core.hw_components;

import de.melnoto.pcon.model.PdmHwDevice;

import java.util.List;

record DeviceReport(List<PdmHwDevice> devices, DeviceReportMetaInf meta) {

}
