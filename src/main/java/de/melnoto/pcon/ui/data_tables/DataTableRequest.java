package de.melnoto.pcon.ui.data_tables;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

/**
 * A server-side request of a data table: draw counter, paging, global search, columns and
 * ordering. Search, columns and order default to empty, so callers can use them without a null
 * check.
 */
public class DataTableRequest {

    /** Counter sent back unchanged in the response. */
    private int draw;

    /** Index of the first row. */
    private int start;

    /** Number of rows of the page. */
    private int length;

    /** Global search. */
    private Search search = new Search();

    private List<Column> columns = List.of();

    private List<DataTableOrder> order = List.of();

    public int getDraw() {
        return draw;
    }

    public void setDraw(int draw) {
        this.draw = draw;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public Search getSearch() {
        return search;
    }

    public void setSearch(Search search) {
        this.search = search;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public void setColumns(List<Column> columns) {
        this.columns = columns;
    }

    public List<DataTableOrder> getOrder() {
        return order;
    }

    public void setOrder(List<DataTableOrder> order) {
        this.order = order;
    }

    /**
     * The page index is start / length, e.g. start 50 with length 25 gives page 2. A length of 0
     * throws ArithmeticException.
     */
    @JsonIgnore
    public Pageable getPageable() {
        return PageRequest.of(start / length, length);
    }

    /**
     * A search text.
     */
    public static class Search {

        private String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * A table column; its search may be null.
     */
    public static class Column {

        private String name;

        private Search search;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Search getSearch() {
            return search;
        }

        public void setSearch(Search search) {
            this.search = search;
        }
    }
}
