/*
 * Orders PDM mnemonic names by their position in a fixed priority list, placing unlisted names and
 * nulls after all listed ones.
 */
package de.melnoto.pcon.core.integration;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

class MnemonicOrderComparator implements Comparator<String> {
	private static final List<String> IMPORTANT_ORDER = List.of(
		"PSA", "TRC", "TIL", "DAT", "GAC", "TIM", "PVR",
		"ROK",
		"FMB", "FDB", "FXB",
		"FMS", "FDS", "FXS");

	@Override
	public int compare(String o1, String o2) {
		var o1Order = Optional.ofNullable(o1).map(this::orderOf).orElse(Integer.MAX_VALUE);
		var o2Order = Optional.ofNullable(o2).map(this::orderOf).orElse(Integer.MAX_VALUE);
		// Unlisted names and null both give MAX_VALUE and compare equal; PSA (0) against TRC (1)
		// gives -1.
		return o1Order-o2Order;
	}
	
	private int orderOf(String s) {
		var index = IMPORTANT_ORDER.indexOf(s);
		if (index == -1) {
			return Integer.MAX_VALUE;
		} else {
			return index; 
		}
	}

}
