package com.ro.lib.data.dao;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class BasicDao extends AbstractDao {

    /**
     * just checks the database's connection by returning the server time.
     *
     * @return the server time in milliseconds, or -1 if the query could not be loaded
     */
    public long getServerTime() {
        try {
            // The query is found under the name "getServerTime", from this method's own name.
            String query = this.getQuery();
            return namedTemplate.queryForObject(query, AbstractDao.EMPTY_MAP, new RowMapper<Long>() {
                @Override
                public Long mapRow(ResultSet rs, int row) throws SQLException {
                    // Expects the query to return a timestamp column named server_time.
                    return rs.getTimestamp("server_time").getTime();
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
        }
        // -1 is returned only when an IOException was thrown.
        return -1;
    }

}
