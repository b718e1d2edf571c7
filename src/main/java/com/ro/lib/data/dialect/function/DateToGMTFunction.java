package com.ro.lib.data.dialect.function;

import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.engine.spi.Mapping;
import org.hibernate.type.Type;

/**
 * TO_GMT(t, zone): t, read in zone (such as '+02:00'), in GMT. The result has the type of the first argument.
 */
public class DateToGMTFunction extends SQLFunctionTemplate {

    public DateToGMTFunction() {
        super(null, "CONVERT_TZ(?1, ?2, '+00:00')");
    }

    @Override
    public Type getReturnType(Type firstArgumentType, Mapping mapping) {
        return firstArgumentType;
    }
}
