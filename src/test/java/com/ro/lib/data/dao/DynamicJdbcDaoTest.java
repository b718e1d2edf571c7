/*
 * Exercises DynamicJdbcDao report building against a small shop fixture loaded before each test.
 * It covers select fields, functions, filters, groups, orders, paging, date ranges, time zones and
 * join conditions. Each test builds a dao through the inherited report helper and adds query
 * elements made by the static factories getSelectField, getFilter, getGroup and getOrderBy. It
 * then compares the rendered rows with an expected string. In those strings each group adds a
 * trailing column after the selected fields.
 */
package com.ro.lib.data.dao;

import static com.ro.lib.data.dao.DynamicJdbcDao.getFilter;
import static com.ro.lib.data.dao.DynamicJdbcDao.getGroup;
import static com.ro.lib.data.dao.DynamicJdbcDao.getOrderBy;
import static com.ro.lib.data.dao.DynamicJdbcDao.getSelectField;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.ro.lib.data.DbTest;
import com.ro.lib.data.queryelement.Direction;
import com.ro.lib.data.queryelement.Function;
import com.ro.lib.data.queryelement.Operation;
import com.ro.lib.data.queryelement.SelectField;
import com.ro.lib.data.sample.Customer;
import com.ro.lib.data.sample.Purchase;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.Test;

public class DynamicJdbcDaoTest extends DbTest {

    /** Ann (GOLD, VIP) bought a Pen and a Book in January; Bob (NEW) bought a pen in February. */
    @Before
    public void shop() {
        Customer ann = customer("Ann", Customer.Status.GOLD, true);
        Customer bob = customer("Bob", Customer.Status.NEW, false);
        // The arguments after the item are price, quantity, bought time and paid time, and only
        // the Book has a paid time.
        purchase(ann, "Pen", 2, 3, new LocalDateTime(2026, 1, 10, 10, 0), null);
        purchase(ann, "Book", 10, 1, new LocalDateTime(2026, 1, 31, 23, 30), new LocalDateTime(2026, 2, 2, 9, 0));
        purchase(bob, "pen", 2.5, 5, new LocalDateTime(2026, 2, 1, 8, 0), null);
    }

    @Test
    public void reportSelectsFiltersGroupsAndOrders() {
        DynamicJdbcDao dao = report(Purchase.class, "item");
        dao.addField("price*quantity", Function.SUM);
        dao.addFields(Collections.singletonList(getSelectField("customer.name")));
        dao.addFilter(getFilter(getSelectField("customer.status"), Operation.EQUAL, "GOLD"));
        dao.addGroups(Collections.singletonList(getGroup(getSelectField("item"))));
        dao.addOrders(Collections.singletonList(getOrderBy(getSelectField("item"), Direction.ASC)));
        // Only Ann passes the GOLD filter. Pen sums 2*3=6 and Book sums 10*1=10, and ascending
        // item order puts Book first.
        assertEquals("[[Book, 10.0, Ann, Book], [Pen, 6.0, Ann, Pen]]", rows(dao));
        // Two rows remain after grouping, one for each item Ann bought.
        assertEquals(BigInteger.valueOf(2), dao.performCount());
    }

    @Test
    public void fieldsCombineColumns() {
        DynamicJdbcDao dao = report(Purchase.class, "price/quantity", "price-quantity", "LINK:{item} by {customer.name}");
        dao.addField("item,customer.name", Function.CONCAT);
        dao.addFilter(getFilter(getSelectField("item"), Operation.EQUAL, "Book"));
        // For the Book, 10/1 gives 10.0 and 10-1 gives 9.0. The LINK template fills each braced
        // path, while CONCAT joins the listed columns with a space.
        assertEquals("[[10.0, 9.0, Book by Ann, Book Ann]]", rows(dao));
    }

    @Test
    public void likeIgnoresCaseAndWrapsOnlyAValueWithoutWildcard() {
        DynamicJdbcDao dao = report(Purchase.class, "item");
        // "O" has no wildcard, so it is wrapped to match anywhere and case is ignored. It matches
        // Book but neither pen.
        dao.addFilter(getFilter(getSelectField("item"), Operation.LIKE, "O"));
        assertEquals("[Book]", rows(dao));
        dao = report(Purchase.class, "item");
        dao.addFilter(getFilter(getSelectField("item"), Operation.LIKE, "o%"));
        // "o%" keeps its wildcard as given, so it only matches items starting with o, and none do.
        assertEquals("[]", rows(dao));
    }

    @Test
    public void filterOnAFunctionFieldGoesToHaving() {
        DynamicJdbcDao dao = report(Purchase.class, "customer.name");
        dao.addField("quantity", Function.SUM);
        dao.addGroup(getGroup(getSelectField("customer.name")));
        // The filter uses the SUM field, so it applies to the group totals. Ann sums 3+1=4 and Bob
        // sums 5, which leaves only Bob.
        dao.addFilter(getFilter(getSelectField(Function.SUM, "quantity"), Operation.LIKE, "5"));
        assertEquals("[[Bob, 5, Bob]]", rows(dao));
    }

    @Test
    public void inConvertsEnumsAndBooleans() {
        DynamicJdbcDao dao = report(Customer.class, "name");
        dao.addFilter(getFilter(getSelectField("status"), Operation.IN, Arrays.asList("GOLD", "NEW")));
        // The string "1" becomes true for the boolean vip, and enum names become Status values.
        // Only Ann is VIP.
        dao.addFilter(getFilter(getSelectField("vip"), Operation.IN, Arrays.asList("1")));
        assertEquals("[Ann]", rows(dao));
    }

    @Test
    public void boundsAreIncludedAndAnEmptyFilterIsDropped() {
        DynamicJdbcDao dao = report(Purchase.class, "item");
        dao.addFilter(getFilter(getSelectField("price"), Operation.GREATER_THAN, "2.5"));
        dao.addFilter(getFilter(getSelectField("quantity"), Operation.LESS_THAN, "5"));
        dao.addFilter(getFilter(getSelectField("item"), Operation.EQUAL, ""));
        // Both bounds are inclusive, so pen at price 2.5 and quantity 5 stays, while Pen at price
        // 2 drops. The empty item filter is ignored; if it were applied, it would remove every
        // row.
        assertEquals("[Book, pen]", rows(dao));
    }

    @Test
    public void groupByMonthSelectsTheDate() {
        DynamicJdbcDao dao = report(Purchase.class);
        dao.addField("quantity", Function.SUM);
        dao.addGroup(getGroup(getSelectField(Function.MONTH, "bought")));
        // January sums 3+1=4 and February sums 5, and each row carries a date from its month.
        assertEquals("[[4, 2026-01-10], [5, 2026-02-01]]", rows(dao));
    }

    @Test
    public void betweenCoversWholeDaysAndCanCoalesce() {
        DynamicJdbcDao dao = report(Purchase.class, "item");
        dao.between("bought", new LocalDate(2026, 1, 10), new LocalDate(2026, 1, 31));
        // The end date covers the whole of Jan 31, so the Book bought there at 23:30 is included.
        assertEquals("[Pen, Book]", rows(dao));
        dao = report(Purchase.class, "item");
        // With coalescing, paid is used where set and bought otherwise. The Book paid on Feb 2
        // matches, while the pen bought on Feb 1 and the unpaid Pen bought on Jan 10 do not.
        dao.between("paid,bought", new LocalDate(2026, 2, 2), new LocalDate(2026, 2, 2), true);
        assertEquals("[Book]", rows(dao));
    }

    @Test
    public void setEntityClazzStartsANewQueryBeforeAndAfterASelect() {
        DynamicJdbcDao dao = report(Purchase.class, "customer.name");
        for (int i = 0; i < 2; i++) {
            // Resetting the entity drops the field added by report and the previous filter. Each
            // pass therefore gives one column once, both before and after a select has run.
            dao.setEntityClazz(Purchase.class);
            dao.addField("customer.name", null);
            dao.addFilter(getFilter(getSelectField("item"), Operation.EQUAL, "Book"));
            assertEquals("[Ann]", rows(dao));
        }
    }

    @Test
    public void pageSkipsTheRowsOfEarlierPages() {
        DynamicJdbcDao dao = report(Purchase.class, "item");
        dao.addOrder(getOrderBy(getSelectField("price"), Direction.desc));
        // Ordered by price descending, the rows are Book, pen, Pen; page 1 with size 2 skips the
        // first two and leaves Pen.
        assertEquals(Arrays.asList("Pen"), dao.performSelect(1, 2));
    }

    @Test
    public void timezoneShiftsTimestamps() {
        int[] hours = new int[2];
        String[] zones = {"+00:00", "+05:00"};
        for (int i = 0; i < 2; i++) {
            DynamicJdbcDao dao = report(Customer.class);
            dao.addField("createTimestamp", Function.HOUR);
            dao.setTimezone(zones[i]);
            hours[i] = (Integer) dao.performSelect().get(0);
        }
        // The same stored timestamp read at +05:00 is five hours later and wraps past midnight, so
        // hour 22 becomes 3.
        assertEquals((hours[0] + 5) % 24, hours[1]);
    }

    @Test
    public void aFailedSelectClosesItsEntityManager() {
        DynamicJdbcDao dao = report(Purchase.class, "item");
        dao.setTimezone("+05:00");
        // "yesterday" cannot be read as a date, so the select fails.
        dao.addFilter(getFilter(getSelectField("bought"), Operation.EQUAL, "yesterday"));
        try {
            rows(dao);
            fail("selected");
        } catch (RuntimeException e) {
            // Even after the failure, the dao's entity manager must be closed.
            assertFalse(e.toString(), dao.getEntityManager().isOpen());
        }
    }

    @Test
    public void joinConditionNarrowsTheJoinedRows() {
        DynamicJdbcDao dao = report(Customer.class, "name");
        SelectField expensive = getSelectField(Function.COUNT, "purchases.id");
        // The price condition goes on the join rather than the WHERE clause. Bob, with no purchase
        // above 5, therefore keeps a row with count 0, while Ann counts only her Book.
        expensive.setJoinCondition(getFilter(getSelectField("purchases.price"), Operation.GREATER_THAN, "5"));
        dao.addField(expensive);
        dao.addGroup(getGroup(getSelectField("name")));
        // A null direction still sorts by name, with Ann before Bob.
        dao.addOrder(getOrderBy(getSelectField("name"), null));
        assertEquals("[[Ann, 1, Ann], [Bob, 0, Bob]]", rows(dao));
    }
}
