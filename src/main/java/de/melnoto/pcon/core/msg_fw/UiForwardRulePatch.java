package de.melnoto.pcon.core.msg_fw;

import de.melnoto.pcon.model.msgfw.MessageForwardingRule;

/**
 * DTO for switching a rule on or off; a null enabled leaves the rule as it is.
 */
class UiForwardRulePatch {

  private Integer id;
  private Boolean enabled;

  public static UiForwardRulePatch of(MessageForwardingRule rule) {
    UiForwardRulePatch patch = new UiForwardRulePatch();
    patch.setId(rule.getId());
    patch.setEnabled(rule.isActive());
    return patch;
  }

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public Boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }
}
