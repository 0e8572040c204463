package app.tasks;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

import state.DashboardFilterList;

/** The dashboard's bed filters: a filter text parsed by QueryFilter and matched on a bed's values. */
public class QueryFilterTest {
    private static boolean matches(String filter, String... keysAndValues) {
        HashMap<String, Object> values = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], Arrays.asList(keysAndValues[i + 1].split(",")));
        }
        return new QueryFilter(filter).parsedFilter.matches(values);
    }

    @Test
    public void filterMatchesBedValuesWithAndBeforeOrNumbersAsNumbersAndTextIgnoringCase() {
        String filter = "{1} == \"a\" || {2} == \"b\" && {3} == \"c\"";
        assertTrue(matches(filter, "{1}", "a", "{2}", "x", "{3}", "y"));
        assertFalse(matches(filter, "{1}", "z", "{2}", "b", "{3}", "y"));
        assertTrue(matches(filter, "{1}", "z", "{2}", "B", "{3}", "C"));

        assertTrue(matches("{1.value} > 9", "{1.value}", "10"));
        assertFalse(matches("{1.value} > 9", "{1.value}", "abc"));
        assertTrue(matches("({1} <= 5 || {1} >= 50) && {2} != \"off\"", "{1}", "60", "{2}", "ON"));
        // Any value of a device's several values is enough.
        assertTrue(matches("{1} == 3", "{1}", "1,3"));
    }

    @Test
    public void malformedFiltersParseToNoCondition() {
        assertNull(new QueryFilter("({1} == 1").parsedFilter);
        assertNull(new QueryFilter("{1} == 1 )").parsedFilter);
        assertNull(new QueryFilter("{1} == 1 $").parsedFilter);
        assertNull(new QueryFilter("({1} == 2) == 3").parsedFilter);
        assertNull(new QueryFilter("{1} == 2 &&").parsedFilter);
    }

    @Test
    public void dashboardFilterOptionAcceptsOnlyWellFormedExpressions() {
        DashboardFilterList checker = new DashboardFilterList(4);
        assertTrue(checker.isValidExpression("{3.value} >= 5 && ({4} == \"on\" || {4} == \"x\")"));
        assertFalse(checker.isValidExpression("{3} == 'x'"));
        assertFalse(checker.isValidExpression("{3} == \"x"));
        assertFalse(checker.isValidExpression("&& {3} == 1"));
        assertFalse(checker.isValidExpression("{3} === 1"));
        assertFalse(checker.isValidExpression("{3.5} == 1"));
        assertFalse(checker.isValidExpression("({3} == 1"));
    }
}
