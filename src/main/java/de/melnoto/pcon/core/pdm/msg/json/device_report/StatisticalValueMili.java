/*
 * Reads minimum, average and maximum from "n", "a" and "x" as integers and stores each one divided
 * by 1000 as a float.
 */
package de.melnoto.pcon.core.pdm.msg.json.device_report;

import com.fasterxml.jackson.annotation.JsonSetter;

public class StatisticalValueMili extends StatisticalValue<Float> {

	@JsonSetter("n")
	public void setJsonMin(Integer min) {
		// A JSON null here throws NullPointerException on unboxing.
		setMin((float) (min / 1000.0));
	}

	@JsonSetter("a")
	public void setJsonAvg(Integer avg) {
		setAvg((float) (avg / 1000.0));
	}

	@JsonSetter("x")
	public void setJsonMax(Integer max) {
		setMax((float) (max / 1000.0));
	}

}
