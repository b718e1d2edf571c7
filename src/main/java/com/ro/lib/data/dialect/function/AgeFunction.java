package com.ro.lib.data.dialect.function;

import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.type.StandardBasicTypes;

/**
 * AGE(d): the whole years from d to today.
 */
public class AgeFunction extends SQLFunctionTemplate {

    public AgeFunction() {
        // Only completed years count, so a birthday later this year is not yet added.
        super(StandardBasicTypes.INTEGER, "TIMESTAMPDIFF(YEAR, ?1, CURDATE())");
    }
}
