/*
 * Describes one selected column, with an optional function applied to it, an optional join filter,
 * dropdown values and a link target.
 */
package com.ro.lib.data.queryelement;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

import javax.persistence.Enumerated;

import lombok.Data;

@Data
public class SelectField {
    /**
     * With no EnumType given, JPA stores the ordinal, so reordering the Function constants changes
     * the stored values.
     */
    @Enumerated
    protected Function function;
    protected String name;
    protected Filter joinCondition; // условие по дочерней таблице (JOIN), если вместо равенства нужны другие операторы (<>, <= и т.п.)
    protected Map<String, String> ddlValues;
    protected LinkRedirect linkRedirect;

    /**
     * Overrides the toString that Lombok would generate. For example, SUM applied to "price" gives
     * "SUM( price)".
     */
    public String toString() {
        String output = name;
        if (function != null) {
            return function.name() + "( " + output + ")";
        }
        return output;
    }

    /**
     * Left out of JSON because it is computed from the function field.
     */
    @JsonIgnore
    public boolean isFunctionField() {
        return function != null;
    }
}
