/*
 * Checks the wired BasicDao: its server time must lie near the local clock, and an unknown query
 * name yields null.
 */
package com.ro.lib.data.dao;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ro.lib.data.DbTest;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class BasicDaoTest extends DbTest {

    @Autowired
    private BasicDao basicDao;

    @Test
    public void serverTimeComesFromTheQueryFile() {
        long serverTime = basicDao.getServerTime();
        // Allows up to one minute of drift either way between the database clock and the local
        // clock.
        assertTrue(serverTime + " is not now", Math.abs(serverTime - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void aNameWithoutQueryGivesNull() {
        assertNull(basicDao.getQuery("noSuchQuery"));
    }
}
