package com.ro.lib.data.dao;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Base simple Spring Data Access Object based on sql files
 *
 */
public abstract class AbstractDao {

    protected static final Map<String, Object> EMPTY_MAP = Collections.unmodifiableMap(new HashMap<String, Object>());

    protected NamedParameterJdbcTemplate namedTemplate;

    protected String baseSqlQueryFilePackage;

    @Autowired
    private QueryLoader queryLoader;

    @Autowired
    public void setDataSource(DataSource dataSource) {
        this.namedTemplate = new NamedParameterJdbcTemplate(dataSource);
    }

    /**
     * Obtain SQL query by caller method name.
     *
     * @return a query as string
     * @throws IOException
     */
    protected String getQuery() throws IOException {
        // Index 2 of the stack trace is the method that called getQuery(), since 0 is
        // getStackTrace and 1 is this method; the query is therefore named after the calling DAO
        // method, and inlining or wrapping this call changes the name.
        String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
        return getQuery(methodName);
    }

    /**
     * Obtain SQL query by a specific name.
     *
     * @param name of the query given by signature
     * @return a query as string
     */
    protected String getQuery(String name) {
        // getClass() is the runtime subclass, so queries are keyed by the concrete DAO class;
        // returns null when none is registered.
        return queryLoader.getQuery(getClass(), name);
    }

    /**
     * simple Extractor made of internal class
     *
     * @param <T> extracted object
     */
    public abstract static class ResultSetObjectExtractor<T> {

        public abstract T extract(ResultSet rs) throws SQLException;
    }
}
