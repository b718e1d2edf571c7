package com.ro.lib.data.dialect.function;

import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.type.StandardBasicTypes;

/**
 * CAST_PRESISION(x): x as a decimal with 2 places, e.g. 21.9999 gives 22.00.
 */
public class CastDecimalPrecisionFunction extends SQLFunctionTemplate {

    public CastDecimalPrecisionFunction() {
        // The result is mapped as a string, so both places survive: 5 gives 5.00.
        super(StandardBasicTypes.STRING, "CAST(?1 AS DECIMAL(65,2))");
    }
}
