package de.melnoto.pcon.ui.controllers.model;

import de.melnoto.pcon.config.security.auth.KcUser;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;

/**
 * A user with the roles and areas that the UI uses to show or hide its parts.
 */
public record UiUserFull(String id, String login, String firstName, String lastName, String email,
		Collection<String> roles, String timeZone, Collection<Integer> areaIds, boolean enabled) {

	public UiUserFull(KcUser user) {
		this(user.id().toString(), user.login(), user.firstName(), user.lastName(), user.email(),
				user.authorities().stream().map(GrantedAuthority::getAuthority).sorted().toList(),
				user.timeZone().getId(), user.areaIds(), user.enabled());
	}
}
