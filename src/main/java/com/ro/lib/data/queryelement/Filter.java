/*
 * Holds a filter's field, operation, and single or list value.
 */
package com.ro.lib.data.queryelement;

import java.util.List;

import lombok.Data;

@Data
public class Filter {
    protected SelectField field;
    protected Operation operation;
    protected String value;
    protected List values;
}
