/*
 * Stand-in for the maker's paged query result: one page of items and the total count of matches.
 */
package com.valdanix.dto;

import java.util.List;

public class QueryResult<T> {
    private List<T> items;
    private long total;

    public QueryResult(List<T> items, long total) {
        this.items = items;
        this.total = total;
    }

    public List<T> getItems() {
        return items;
    }

    public long getTotal() {
        return total;
    }
}
