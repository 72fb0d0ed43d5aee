package com.evvalio.bpms.commons.database;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Stand-in for the host platform's row mapper: turns the current row of a result set into an object. */
public interface RowMapper<T> {
    T mapRow(ResultSet rs, int rowNum) throws SQLException;
}
