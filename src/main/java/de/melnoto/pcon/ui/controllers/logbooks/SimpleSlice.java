package de.melnoto.pcon.ui.controllers.logbooks;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Holds one page of results and whether it is the final page. It relies on a query that fetched
 * one row beyond the page size.
 */
public class SimpleSlice<T> {

    private List<T> items;
    private boolean last;

    /**
     * Constructor.
     * If the size of the data list is greater than the intended size, the list gets split because the query was
     * extended by 1 and then cut off again.
     *
     * @param data the data to slice
     * @param size the size of the slice
     */
    public SimpleSlice(List<T> data, int size) {
        // With size 10, 11 rows give 10 items and last false. Ten or fewer rows are kept as given,
        // with last true.
        if (data.size() > size) {
            this.last = false;
            // A new list is built only when trimming. Otherwise the list passed in is held as is.
            this.items = data.stream().limit(size).collect(Collectors.toList());
        } else {
            this.last = true;
            this.items = data;
        }
    }

    public List<T> getItems() {
        return items;
    }

    public boolean isLast() {
        return last;
    }

}
