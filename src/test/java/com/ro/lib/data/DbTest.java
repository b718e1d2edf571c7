/*
 * Base class for the database tests. Spring's test runner builds TestConfig's context and injects
 * the CrudProvider, the entity manager factory and a DataSource, which becomes a JdbcTemplate for
 * raw SQL. Before each test the tables are emptied. Helpers build form maps and reports and store
 * customers and purchases, each in its own committed transaction, so later entity managers and
 * JDBC queries see them.
 */
package com.ro.lib.data;

import com.ro.lib.data.crud.CrudProvider;
import com.ro.lib.data.dao.DynamicJdbcDao;
import com.ro.lib.data.sample.Customer;
import com.ro.lib.data.sample.Purchase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.hibernate.stat.Statistics;
import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Base of the tests: the Spring context of TestConfig on MariaDB, emptied before each test.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes = TestConfig.class)
public abstract class DbTest {

    @Autowired
    protected CrudProvider crudProvider;
    @Autowired
    protected EntityManagerFactory entityManagerFactory;
    protected JdbcTemplate jdbc;

    @Autowired
    public void setDataSource(DataSource dataSource) {
        // Raw SQL through this template bypasses JPA, which is how tests set up rows or values the
        // entities would not produce.
        this.jdbc = new JdbcTemplate(dataSource);
    }

    @Before
    public void emptyTables() {
        // Customers can point at each other through referrer, so that link is cut first. Purchases
        // are deleted before customers because they reference them.
        jdbc.update("UPDATE Customer SET referrer_id = NULL");
        jdbc.update("DELETE FROM Purchase");
        jdbc.update("DELETE FROM Customer");
        jdbc.update("DELETE FROM Tag");
    }

    /** Form values as a servlet gives them: name, value, name, value... */
    protected static Map<String, String[]> form(String... namesAndValues) {
        Map<String, String[]> values = new HashMap<>();
        // Reads the arguments two at a time. For example, form("name", "Ann", "vip", "true") gives
        // {name=[Ann], vip=[true]}. An odd count reads past the end and throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            values.put(namesAndValues[i], new String[] {namesAndValues[i + 1]});
        }
        return values;
    }

    /** A report on the entity, selecting the given plain fields. */
    protected DynamicJdbcDao report(Class<?> entity, String... fields) {
        // Each report gets a new entity manager of its own.
        DynamicJdbcDao dao = new DynamicJdbcDao(entityManagerFactory.createEntityManager());
        dao.setEntityClazz(entity);
        for (String field : fields) {
            // A null function selects the field's plain value. Main passes Function.SUM instead.
            dao.addField(field, null);
        }
        return dao;
    }

    protected static String rows(DynamicJdbcDao dao) {
        // deepToString prints rows that are arrays element by element rather than as array
        // identities.
        return Arrays.deepToString(dao.performSelect(0, 10).toArray());
    }

    protected Customer customer(String name, Customer.Status status, boolean vip) {
        Customer customer = new Customer();
        customer.setName(name);
        customer.setStatus(status);
        customer.setVip(vip);
        // Persisted at once, so the returned customer carries its generated id.
        return persist(customer);
    }

    protected void purchase(Customer customer, String item, double price, int quantity, LocalDateTime bought,
            LocalDateTime paid) {
        Purchase purchase = new Purchase();
        purchase.setCustomer(customer);
        purchase.setItem(item);
        purchase.setPrice(price);
        purchase.setQuantity(quantity);
        purchase.setBought(bought);
        purchase.setPaid(paid);
        persist(purchase);
    }

    /** Sessions of the factory opened and not yet closed, counted once statistics are on. */
    protected long openSessions() {
        Statistics statistics = entityManagerFactory.unwrap(SessionFactory.class).getStatistics();
        // Hibernate records session counts only while statistics are on, so tests call this once
        // for a baseline before the action they measure.
        statistics.setStatisticsEnabled(true);
        // Open minus closed gives the sessions still open. For example, 5 opened and 4 closed
        // gives 1.
        return statistics.getSessionOpenCount() - statistics.getSessionCloseCount();
    }

    protected <T> T persist(T entity) {
        EntityManager em = entityManagerFactory.createEntityManager();
        em.getTransaction().begin();
        // The commit happens before closing, so the row exists for other entity managers. The
        // returned entity is then detached but keeps its id.
        em.persist(entity);
        em.getTransaction().commit();
        em.close();
        return entity;
    }
}
