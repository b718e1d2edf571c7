package com.ro.lib.data.dialect.function;

import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.engine.spi.Mapping;
import org.hibernate.type.Type;

/**
 * A function template whose result has the type of its first argument.
 */
class FirstArgumentTypeFunction extends SQLFunctionTemplate {

    FirstArgumentTypeFunction(String template) {
        // No fixed return type; getReturnType takes it from each call's first argument instead.
        super(null, template);
    }

    @Override
    public Type getReturnType(Type firstArgumentType, Mapping mapping) {
        return firstArgumentType;
    }
}
