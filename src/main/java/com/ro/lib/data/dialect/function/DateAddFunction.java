package com.ro.lib.data.dialect.function;

import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.engine.spi.Mapping;
import org.hibernate.type.Type;

/**
 * DATE_ADD(d, n): d plus n days. The result has the type of the first argument.
 */
public class DateAddFunction extends SQLFunctionTemplate {

    public DateAddFunction() {
        super(null, "DATE_ADD(?1, INTERVAL ?2 DAY)");
    }

    @Override
    public Type getReturnType(Type firstArgumentType, Mapping mapping) {
        return firstArgumentType;
    }
}
