/*
 * Record that copies the signed-in user's profile from a KcUser into plain strings for the UI.
 */
package de.melnoto.pcon.ui.controllers.model;

import de.melnoto.pcon.config.security.auth.KcUser;

/**
 * The signed-in user's own profile.
 */
public record UiKcUser(String id, String login, String firstName, String lastName, String email, String timeZone) {

	/**
	 * The id and the time zone are turned into strings here; a null id or time zone throws
	 * NullPointerException.
	 */
	public static UiKcUser of(KcUser user) {
		return new UiKcUser(user.id().toString(), user.login(), user.firstName(), user.lastName(), user.email(),
				user.timeZone().getId());
	}
}
