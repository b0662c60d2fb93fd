/*
 * States of a RemoteAction, stored by ordinal, so their order matters.
 */
package de.melnoto.pcon.model;

public enum RemoteActionState {

    SCHEDULED, IN_PROGRESS, DONE;
}
