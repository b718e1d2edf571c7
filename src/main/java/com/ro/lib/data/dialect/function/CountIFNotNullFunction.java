package com.ro.lib.data.dialect.function;

import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.type.StandardBasicTypes;

/**
 * COUNT_IF_NOT_NULL(x): the number of the group's rows where x is not null.
 */
public class CountIFNotNullFunction extends SQLFunctionTemplate {

    public CountIFNotNullFunction() {
        // COUNT of an expression already skips nulls, so no CASE is needed here.
        super(StandardBasicTypes.INTEGER, "COUNT(?1)");
    }
}
