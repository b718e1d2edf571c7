/*
 * Lists the aggregate and scalar functions that a select field can apply. Each constant carries
 * the Java type of its result, so callers can tell how to treat the computed value. For example,
 * COUNT yields Integer, SUM yields Double and DATE yields String. The names FIRST_DAY_OF_WEEK,
 * GROUP_CONCAT, COUNT_IF_* and AGE match functions registered in RoDialect.
 */
package com.ro.lib.data.queryelement;

public enum Function {
    COUNT(Integer.class),
    LENGTH(Integer.class),
    SUM(Double.class),
    MIN(Double.class),
    MAX(Double.class),
    AVG(Double.class),
    COUNT_VS_COUNT_DISTINCT(Double.class), // отношение количества записей к количеству различных
    DATE(String.class),
    HOUR(String.class),
    WEEK(String.class),
    MONTH(String.class),
    YEAR(String.class),
    ISNULL(String.class),
    IS_NOT_NULL(String.class),
    TIME(String.class),
    COUNT_DISTINCT(Integer.class),
    ABS_SUM(Integer.class),
    MONTHNAME(String.class),
    DAYOFYEAR(Integer.class),
    CONCAT(String.class),
    LWR(String.class),
    FIRST_DAY_OF_WEEK(String.class),
    FIRST_DAY_OF_MONTH(String.class),
    GROUP_CONCAT(String.class),
    LITERAL(String.class),
    COUNT_IF_EQUAL(Integer.class),
    COUNT_IF_NOT_EQUAL(Integer.class),
    COUNT_IF_NULL(Integer.class),
    COUNT_IF_NOT_NULL(Integer.class),
    AGE(Integer.class),
    SUM_GROUP_DISTINCT(String.class),
    DECIMAL_SUM_GROUP_DISTINCT(Integer.class);

    /**
     * Set once by the constructor and only read through the getter after that.
     */
    private Class<? extends Object> returnType;

    Function(Class<? extends Object> clazz) {
        this.returnType = clazz;
    }

    public Class<? extends Object> getReturnType() {
        return returnType;
    }
}
