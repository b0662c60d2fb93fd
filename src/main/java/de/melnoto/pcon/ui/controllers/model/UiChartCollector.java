package de.melnoto.pcon.ui.controllers.model;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The class collects data of two categories to design a semantical way to set/get
 * chart data. The labels (on the horizontal axis) and the different series has no
 * meaning for the platform
 * 
 * Most generic categorization is a two dimensional array with anonymous values.
 * 
 *
 * @param <C> Type of category.
 * @param <V> Type of values.
 */
public class UiChartCollector<C, V> {
	/**
	 * Optional separates a cell explicitly set to null (empty Optional) from a cell never set (no
	 * entry), which build() turns into the default value.
	 */
	private Table<String, C, Optional<V>> data;
	/** Default value to return instead of <code>null</code>. */
	private V defaultValue;
	private Collection<C> enforcedCategories;
	
	/**
	 * Constructor.
	 * @param defaultValue Default value for positions never set.
	 */
	public UiChartCollector(V defaultValue) {
		this.defaultValue = defaultValue;
		this.data = HashBasedTable.create();
		// No categories are enforced by default, so labels come only from values that were added.
		this.enforcedCategories = Collections.emptySet();
	}
	
	/**
	 * Set a set of labels to be included in any case.
	 * @param enforcedCategories Categories to enforce.
	 */
	public void enforceCategories(Collection<C> enforcedCategories) {
		this.enforcedCategories = enforcedCategories;
	}
	
	/**
	 * Adds a value to the table.
	 * 
	 * @param series Series (vertical)
	 * @param category Label (horizontal)
	 * @param value Value.
	 */
	public void addValue(String series, C category, V value) {
		Optional<V> tableValue;
		if (value == null) {
			tableValue = Optional.empty();
		} else {
			tableValue = Optional.of(value);
		}
		// A second value for the same series and category replaces the first.
		data.put(series, category, tableValue);
	}
	
	/**
	 * Builds the chart data object with labels and datasets.
	 * 
	 * @return A chart data object.
	 */
	public ChartData build() {
		ChartData gResult;
		// build the labels
		gResult = new ChartData();
		LinkedHashSet<C> categories = new LinkedHashSet<>();
		// Enforced categories come first, in their own order. Categories from the data follow, and
		// the set drops duplicates.
		categories.addAll(enforcedCategories);
		categories.addAll(data.columnKeySet());
		gResult.put("labels", categories);
		// build the series
		List<Map<String,Object>> gSeries = new LinkedList<>();
		// Produces one dataset per series, labelled with the series name.
		for (String serieName : data.rowKeySet()) {
			Map<String,Object> gSerie = new HashMap<>();
			gSerie.put("label", serieName);
			List<V> gSerieData = new LinkedList<>();
			// Every series gets exactly one value per label, so each data list matches the labels
			// in length and order. For example, labels [a, b] with only a set for series S give S
			// the data [value, defaultValue].
			for (C category : categories) {
				Optional<V> value = data.get(serieName, category);
				if (value == null) {
					/* table has never an entry at this position */
					gSerieData.add(defaultValue);
				} else if (!value.isPresent()) {
					/* explicitly set to null */
					gSerieData.add(null);
				} else {
					gSerieData.add(value.get());
				}
			}
			gSerie.put("data", gSerieData);
			gSeries.add(gSerie);
		}
		gResult.put("datasets", gSeries);
		return gResult;
	}

	public static class ChartData extends HashMap<String,Object> {
		private static final long serialVersionUID = -3990284250307916049L;
	}
}
