package com.ro.lib.data.dialect.function;

import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.type.StandardBasicTypes;

/**
 * COUNT_IF_NULL(x): the number of the group's rows where x is null.
 */
public class CountIFNullFunction extends SQLFunctionTemplate {

    public CountIFNullFunction() {
        // COUNT(?1) would skip exactly these rows, so each null becomes a 1.
        super(StandardBasicTypes.INTEGER, "COUNT(CASE WHEN ?1 IS NULL THEN 1 END)");
    }
}
