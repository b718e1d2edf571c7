/*
 * Checks the SQL functions of the dialect, both through DynamicJdbcDao reports and in HQL run
 * directly. The data is two purchases without customers: a Pen bought in 2000 and never paid, and
 * a Book bought and paid in December 2026.
 */
package com.ro.lib.data.dialect;

import static org.junit.Assert.assertEquals;

import com.ro.lib.data.DbTest;
import com.ro.lib.data.dao.DynamicJdbcDao;
import com.ro.lib.data.queryelement.Function;
import com.ro.lib.data.sample.Purchase;

import java.util.Arrays;

import javax.persistence.EntityManager;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.Years;
import org.junit.Before;
import org.junit.Test;

public class RoDialectTest extends DbTest {

    @Before
    public void purchases() {
        purchase(null, "Pen", 21.9999, 0, new LocalDateTime(2000, 6, 15, 10, 0), null);
        purchase(null, "Book", 7.5, 0, new LocalDateTime(2026, 12, 12, 23, 30), new LocalDateTime(2026, 12, 14, 9, 0));
    }

    /**
     * Uses its own entity manager, which is closed in finally even if the query fails.
     * deepToString prints each multi-column row as a nested list.
     */
    private String hql(String query) {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            return Arrays.deepToString(em.createQuery(query).getResultList().toArray());
        } finally {
            em.close();
        }
    }

    @Test
    public void reportCallsTheStoredFunctions() {
        DynamicJdbcDao dao = report(Purchase.class);
        dao.addField("bought", Function.FIRST_DAY_OF_WEEK);
        dao.addField("bought", Function.FIRST_DAY_OF_MONTH);
        dao.addField("item=Pen", Function.COUNT_IF_EQUAL);
        dao.addGroup(DynamicJdbcDao.getGroup(DynamicJdbcDao.getSelectField("item")));
        dao.addOrder(DynamicJdbcDao.getOrderBy(DynamicJdbcDao.getSelectField("item"), null));
        // In the expected values, Dec 12, 2026 maps to week start Dec 6 and June 15, 2000 maps to
        // June 11. Only the Pen group counts 1 for item=Pen.
        assertEquals("[[2026-12-06T00:00:00.000, 2026-12-01T00:00:00.000, 0, Book], "
                + "[2000-06-11T00:00:00.000, 2000-06-01T00:00:00.000, 1, Pen]]", rows(dao));
    }

    @Test
    public void registeredFunctionsRunInHql() {
        assertEquals("[[Pen,Book, 1, 1, 1, 1]]", hql("select GROUP_CONCAT(p.item), COUNT_IF_EQUAL(p.item, 'Pen'),"
                + " COUNT_IF_NOT_EQUAL(p.item, 'Pen'), COUNT_IF_NULL(p.paid), COUNT_IF_NOT_NULL(p.paid) from Purchase p"));
        // The age depends on today's date, so it is computed here from the Pen's purchase date.
        int age = Years.yearsBetween(new LocalDate(2000, 6, 15), new LocalDate()).getYears();
        // For the Pen, dates move plus and minus three days, and 10:00 at +02:00 becomes 08:00
        // GMT. The price 21.9999 rounds to 22.00, and cleaning drops the trailing zeros to give
        // 22.
        assertEquals("[[" + age + ", 2000-06-18T10:00:00.000, 2000-06-12T10:00:00.000, 2000-06-15T08:00:00.000, 22.00, 22]]",
                hql("select AGE(p.bought), DATE_ADD(p.bought, 3), DATE_SUB(p.bought, 3), TO_GMT(p.bought, '+02:00'),"
                        + " CAST_PRESISION(p.price), CLEAN_PRESISION(CAST_PRESISION(p.price)) from Purchase p"
                        + " where p.item = 'Pen'"));
        assertEquals("[7.5]", hql("select CLEAN_PRESISION(CAST_PRESISION(p.price)) from Purchase p where p.item = 'Book'"));
    }
}
