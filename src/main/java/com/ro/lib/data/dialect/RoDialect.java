/*
 * Extends Hibernate's MySQL 5 dialect so that HQL queries can call extra functions by name. The
 * constructor registers each name once, and Hibernate then renders any call to that name in the
 * SQL it generates. Some names map straight to stored routines, and the rest delegate rendering to
 * dedicated function classes. Several names match constants of the queryelement Function enum,
 * such as GROUP_CONCAT, COUNT_IF_EQUAL and AGE. A name the parent dialect already registers, such
 * as DATE_ADD or DATE_SUB, is replaced by the class given here.
 */
package com.ro.lib.data.dialect;

import com.ro.lib.data.dialect.function.AgeFunction;
import com.ro.lib.data.dialect.function.CastDecimalPrecisionFunction;
import com.ro.lib.data.dialect.function.CleanDecimalPrecisionFunction;
import com.ro.lib.data.dialect.function.CountIFEqualFunction;
import com.ro.lib.data.dialect.function.CountIFNotEqualFunction;
import com.ro.lib.data.dialect.function.CountIFNotNullFunction;
import com.ro.lib.data.dialect.function.CountIFNullFunction;
import com.ro.lib.data.dialect.function.DateAddFunction;
import com.ro.lib.data.dialect.function.DateSubFunction;
import com.ro.lib.data.dialect.function.DateToGMTFunction;
import com.ro.lib.data.dialect.function.GroupConcatFunction;

import org.hibernate.dialect.MySQL5Dialect;
import org.hibernate.dialect.function.StandardSQLFunction;

public class RoDialect extends MySQL5Dialect {
    public RoDialect() {
        // Functions backed by stored routines in the onlinedb schema
        registerFunction("FIRST_DAY_OF_WEEK", new StandardSQLFunction("onlinedb.FIRST_DAY_OF_WEEK"));
        registerFunction("FIRST_DAY_OF_MONTH", new StandardSQLFunction("onlinedb.FIRST_DAY_OF_MONTH"));
        // From here on, the argument handling and the SQL text come from each function class, not
        // from a fixed SQL name.
        registerFunction("GROUP_CONCAT", new GroupConcatFunction());
        registerFunction("COUNT_IF_EQUAL", new CountIFEqualFunction());
        registerFunction("COUNT_IF_NOT_EQUAL", new CountIFNotEqualFunction());
        registerFunction("COUNT_IF_NULL", new CountIFNullFunction());
        registerFunction("COUNT_IF_NOT_NULL", new CountIFNotNullFunction());
        registerFunction("AGE", new AgeFunction());
        registerFunction("DATE_SUB", new DateSubFunction());
        registerFunction("DATE_ADD", new DateAddFunction());
        registerFunction("TO_GMT", new DateToGMTFunction());
        // The HQL names keep the spelling PRESISION, so queries must use exactly that spelling to
        // match.
        registerFunction("CLEAN_PRESISION", new CleanDecimalPrecisionFunction());
        registerFunction("CAST_PRESISION", new CastDecimalPrecisionFunction());
    }
}
