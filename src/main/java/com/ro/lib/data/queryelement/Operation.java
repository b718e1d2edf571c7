/*
 * Comparison operations, each paired with the SQL operator text it renders as.
 */
package com.ro.lib.data.queryelement;

public enum Operation {
    /**
     * LESS_THAN and GREATER_THAN are inclusive. IS_NOT_NULL carries its whole predicate and takes
     * no operand.
     */
    EQUAL("="), LESS_THAN("<="), GREATER_THAN(">="), IN("IN"), LIKE("LIKE"), NOT_EQUAL("<>"), IS_NOT_NULL("IS NOT NULL"),
    /**
     * Uses the same "<>" text as NOT_EQUAL.
     */
    OBJ_NOT_EQUAL("<>");
    private String operator;

    Operation(String operator) {
        this.operator = operator;
    }

    public String getOperator() {
        return operator;
    }
}
