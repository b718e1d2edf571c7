package com.ro.lib.data.dialect.function;

import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.type.StandardBasicTypes;

/**
 * CLEAN_PRESISION(x): the text of x without trailing zeros or a bare point, e.g. 22.00 gives 22
 * and 7.50 gives 7.5.
 */
public class CleanDecimalPrecisionFunction extends SQLFunctionTemplate {

    public CleanDecimalPrecisionFunction() {
        // The LOCATE check leaves whole numbers alone, so 100 is not trimmed to 1.
        super(StandardBasicTypes.STRING,
                "IF(LOCATE('.', ?1) > 0, TRIM(TRAILING '.' FROM TRIM(TRAILING '0' FROM ?1)), ?1)");
    }
}
