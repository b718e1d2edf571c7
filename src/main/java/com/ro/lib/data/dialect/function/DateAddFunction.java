package com.ro.lib.data.dialect.function;

/**
 * DATE_ADD(d, n): d plus n days. The result has the type of the first argument.
 */
public class DateAddFunction extends FirstArgumentTypeFunction {

    public DateAddFunction() {
        // A negative n moves back: n = -3 gives three days earlier.
        super("DATE_ADD(?1, INTERVAL ?2 DAY)");
    }
}
