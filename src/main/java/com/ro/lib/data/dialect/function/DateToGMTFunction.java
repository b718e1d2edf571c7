package com.ro.lib.data.dialect.function;

/**
 * TO_GMT(t, zone): t, read in zone (such as '+02:00'), in GMT. The result has the type of the first argument.
 */
public class DateToGMTFunction extends FirstArgumentTypeFunction {

    public DateToGMTFunction() {
        // The target zone is always '+00:00'; only the source zone varies per call.
        super("CONVERT_TZ(?1, ?2, '+00:00')");
    }
}
