package com.ro.lib.data.dialect.function;

import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.engine.spi.Mapping;
import org.hibernate.type.Type;

/**
 * DATE_SUB(d, n): d minus n days. The result has the type of the first argument.
 */
public class DateSubFunction extends SQLFunctionTemplate {

    public DateSubFunction() {
        super(null, "DATE_SUB(?1, INTERVAL ?2 DAY)");
    }

    @Override
    public Type getReturnType(Type firstArgumentType, Mapping mapping) {
        return firstArgumentType;
    }
}
