/*
 * Checks id generation and the create and update timestamps on the Customer sample, using DbTest's
 * helpers on emptied tables.
 */
package com.ro.lib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ro.lib.data.sample.Customer;

import javax.persistence.EntityManager;

import org.joda.time.LocalDateTime;
import org.junit.Test;

public class BaseEntityTest extends DbTest {

    @Test
    public void nextIdIsTheLargestIdPlusOneAndOneOnAnEmptyTable() {
        // On the empty table the first id is 1. After a raw insert with id 10 the next id is 11,
        // so ids follow the largest existing id rather than a running counter.
        assertEquals(1, customer("Ann", null, false).getId());
        jdbc.update("INSERT INTO Customer (id, name, vip, visits) VALUES (10, 'Bob', 0, 0)");
        assertEquals(11, customer("Cid", null, false).getId());
    }

    @Test
    public void timestampsAreSetOnPersistAndUpdate() throws InterruptedException {
        Customer ann = customer("Ann", null, false);
        assertNotNull(ann.getCreateTimestamp());
        assertNotNull(ann.getUpdateTimestamp());

        // More than a second passes, so isAfter below holds even if times are kept only to the
        // second.
        Thread.sleep(1100);
        EntityManager em = entityManagerFactory.createEntityManager();
        em.getTransaction().begin();
        Customer anna = em.find(Customer.class, ann.getId());
        LocalDateTime created = anna.getCreateTimestamp();
        anna.setName("Anna");
        em.getTransaction().commit();
        // Clearing the context makes the next find reload the row from the database instead of
        // returning the cached object.
        em.clear();
        anna = em.find(Customer.class, ann.getId());
        em.close();
        assertEquals(created, anna.getCreateTimestamp());
        assertTrue(anna.getUpdateTimestamp().isAfter(created));
    }
}
