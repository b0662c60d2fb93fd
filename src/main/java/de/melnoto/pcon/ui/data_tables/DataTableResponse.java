package de.melnoto.pcon.ui.data_tables;

import java.util.List;

/**
 * The answer to a data table request: the request's draw counter, the row counts and one page of
 * rows.
 */
public class DataTableResponse<T> {

    private int draw;

    private long recordsTotal;

    private long recordsFiltered;

    private List<T> data;

    public DataTableResponse() {
    }

    public int getDraw() {
        return draw;
    }

    public void setDraw(int draw) {
        this.draw = draw;
    }

    public long getRecordsTotal() {
        return recordsTotal;
    }

    public void setRecordsTotal(long recordsTotal) {
        this.recordsTotal = recordsTotal;
    }

    public long getRecordsFiltered() {
        return recordsFiltered;
    }

    public void setRecordsFiltered(long recordsFiltered) {
        this.recordsFiltered = recordsFiltered;
    }

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }
}
