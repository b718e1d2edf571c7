/*
 * Hibernate identifier generator that derives a new entity's id from the largest id already stored
 * for that entity.
 */
package com.ro.lib.data;

import java.io.Serializable;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.QueryParameters;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.id.IdentifierGenerator;

public class NextIdGenerator implements IdentifierGenerator {

    // Next id is the current maximum id of the entity's table plus one
    public Serializable generate(SessionImplementor session, Object object) throws HibernateException {
        String entity = object.getClass().getSimpleName();
        // Coalesce turns an empty table's null maximum into 0, so the first id is 1; with a
        // maximum of 41 the result is 42.
        List<?> list = session.list("select coalesce(max(a.id), '0') + 1 from "+entity+" a", new QueryParameters());
        return (Serializable)list.get(0);
    }
}
