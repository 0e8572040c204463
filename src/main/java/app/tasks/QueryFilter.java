/*
 * Parses a filter string once into a FilterCondition through DashboardFilterList. Any exception
 * during parsing leaves parsedFilter null, so readers of that field must handle null.
 */
package app.tasks;

import state.DashboardFilterList;

public final class QueryFilter {
    public final FilterCondition parsedFilter;

    public QueryFilter(String filterString) {
        FilterCondition condition = null;

        try {
            DashboardFilterList parser = new DashboardFilterList(filterString);
            condition = parser.parseExpression();
        } catch (Exception ignored) {
        }

        this.parsedFilter = condition;
    }
}
