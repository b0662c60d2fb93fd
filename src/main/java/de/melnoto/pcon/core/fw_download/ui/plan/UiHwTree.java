/*
 * Turns one PDM entry of the upgradable-components map into a node of the hardware tree: the PDM
 * id plus one UiHwTreeComponent per device, in the list's order.
 */
package de.melnoto.pcon.core.fw_download.ui.plan;

import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.PdmHwDevice;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

class UiHwTree {
  private int id;
  private List<UiHwTreeComponent> components;
  public UiHwTree(Map.Entry<Pdm, List<PdmHwDevice>> device) {
    this.id = device.getKey().getId();
    // A PDM with an empty device list yields a node without components.
    this.components = device.getValue().stream() //
        .map(UiHwTreeComponent::new) //
        .collect(Collectors.toList());
  }
  public int getId() { return id; }
  public void setId(int id) { this.id = id; }
  public List<UiHwTreeComponent> getComponents() { return components; }
  public void setComponents(List<UiHwTreeComponent> components) { this.components = components; }
}
