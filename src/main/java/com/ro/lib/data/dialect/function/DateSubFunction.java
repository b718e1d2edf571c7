package com.ro.lib.data.dialect.function;

/**
 * DATE_SUB(d, n): d minus n days. The result has the type of the first argument.
 */
public class DateSubFunction extends FirstArgumentTypeFunction {

    public DateSubFunction() {
        // DATE_SUB(d, n) equals DATE_ADD(d, -n); n counts whole days.
        super("DATE_SUB(?1, INTERVAL ?2 DAY)");
    }
}
