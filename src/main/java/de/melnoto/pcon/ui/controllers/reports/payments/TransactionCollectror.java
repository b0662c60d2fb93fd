/*
 * Counts value pairs into a two-dimensional histogram and renders it as a string grid. Each
 * addData call maps the row value and the column value to integer categories through their
 * strategies and increments that cell's count. histogramTable then lays the counts out with
 * category ranges as headers. Rows and columns come out in ascending category order because both
 * map levels and both key sets are sorted.
 */
package de.melnoto.pcon.ui.controllers.reports.payments;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

class TransactionCollectror<R, C> {

    private CategoryStrategy<R> rowCategoryStrategy;
    private CategoryStrategy<C> colCategoryStrategy;
    /**
     * Maps row category to a map from column category to count; only cells that received data are
     * stored.
     */
    private Map<Integer, Map<Integer, Integer>> histogram;

    public TransactionCollectror(CategoryStrategy<R> rowCategoryStrategy, CategoryStrategy<C> colCategoryStrategy) {
        this.rowCategoryStrategy = rowCategoryStrategy;
        this.colCategoryStrategy = colCategoryStrategy;
        this.histogram = new TreeMap<>();
    }

    public void addData(R rowValue, C colValue) {
        int rowCategory = rowCategoryStrategy.category(rowValue);
        int colCategory = colCategoryStrategy.category(colValue);
        // Creates the inner map the first time a row appears and starts a new cell at zero before
        // incrementing, so the first pair in a cell stores 1.
        histogram.computeIfAbsent(rowCategory, integer -> new TreeMap<>());
        Map<Integer, Integer> row = histogram.get(rowCategory);
        row.computeIfAbsent(colCategory, integer -> 0);
        int quantity = row.get(colCategory);
        quantity++;
        row.put(colCategory, quantity);
    }

    public String[][] histogramTable(TableFormatter<R, C> formatter) {
        
        Set<Integer> rowCategories = new TreeSet<>(histogram.keySet());
        
        if(rowCategories.isEmpty()) {
            // An empty histogram yields a zero-row array rather than a grid with only headers.
            return new String[0][];
        }

        // Columns are the union over all rows, so a column with data in any row gets a cell in
        // every row.
        Set<Integer> colCategories = new TreeSet<>();
        for(Integer rowCategory : rowCategories) {
            Map<Integer, Integer> rowData = histogram.get(rowCategory);
            colCategories.addAll(rowData.keySet()); 
        }
        
        // One extra row and column hold the headers: row 0 carries column headers and column 0
        // carries row headers.
        String[][] result = new String[rowCategories.size() + 1][colCategories.size() + 1];
        result[0][0] = "";
        
        int colIndex = 1;
        for(Integer colCategory : colCategories) {
            // Each header joins the slot's first and last value with " - ", formatted by the
            // formatter method that takes the column value type.
            result[0][colIndex++] = formatter.formatRowHeader(colCategoryStrategy.minValue(colCategory)) + " - " + formatter.formatRowHeader(colCategoryStrategy.maxValue(colCategory));
        }
        
        int rowIndex = 1;
        for(Integer rowCategory : rowCategories) {
            result[rowIndex++][0] = formatter.formatColHeader(rowCategoryStrategy.minValue(rowCategory)) + " - " + formatter.formatColHeader(rowCategoryStrategy.maxValue(rowCategory));
        }
        
        rowIndex = 1;
        for(Integer rowCategory : rowCategories) {
            colIndex = 1;
            for(Integer colCategory : colCategories) {
                Map<Integer, Integer> row = histogram.get(rowCategory);
                Integer cellValue;
                if(row.containsKey(colCategory)) {
                    cellValue = row.get(colCategory);
                } else {
                    // A cell with no data in this row shows 0 instead of staying null.
                    cellValue = 0;
                }
                result[rowIndex][colIndex] = formatter.formatCellValue(cellValue);
                colIndex++;
            }
            rowIndex++;
        }
        
        return result;
    }
}
