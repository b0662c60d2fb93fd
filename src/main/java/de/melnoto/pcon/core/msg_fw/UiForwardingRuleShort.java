package de.melnoto.pcon.core.msg_fw;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.model.msgfw.MessageForwardingRule;

import java.util.Objects;

/**
 * DTO of a rule in the UI's list; own tells whether the listing user owns it.
 */
class UiForwardingRuleShort {

  private final Integer id;
  private final String name;
  private final boolean enabled;
  private final boolean own;

  UiForwardingRuleShort(MessageForwardingRule rule, KcUser user) {
    this.id = rule.getId();
    this.name = rule.getName();
    this.enabled = Boolean.TRUE.equals(rule.isActive());
    this.own = Objects.equals(user.id(), rule.getUser().getKeycloakId());
  }

  public Integer getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public boolean isOwn() {
    return own;
  }
}
