package com.ro.lib.data.dialect.function;

import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.type.StandardBasicTypes;

/**
 * COUNT_IF_EQUAL(x, v): the number of the group's rows where x = v.
 */
public class CountIFEqualFunction extends SQLFunctionTemplate {

    public CountIFEqualFunction() {
        // CASE gives null where x differs or is null, and COUNT skips nulls.
        super(StandardBasicTypes.INTEGER, "COUNT(CASE WHEN ?1 = ?2 THEN 1 END)");
    }
}
