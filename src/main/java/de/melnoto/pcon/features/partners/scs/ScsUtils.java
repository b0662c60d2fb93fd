/*
 * Package-private class with no members, visible only inside this package.
 */
package de.melnoto.pcon.features.partners.scs;

class ScsUtils {

}
