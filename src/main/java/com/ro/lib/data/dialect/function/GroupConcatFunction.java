package com.ro.lib.data.dialect.function;

import org.hibernate.dialect.function.StandardSQLFunction;
import org.hibernate.type.StandardBasicTypes;

/**
 * GROUP_CONCAT(x): the group's values of x joined by commas.
 */
public class GroupConcatFunction extends StandardSQLFunction {

    public GroupConcatFunction() {
        // Arguments pass through unchanged, and the result is always mapped as a string.
        super("GROUP_CONCAT", StandardBasicTypes.STRING);
    }
}
