/*
 * Pairs a select field with its sort direction.
 */
package com.ro.lib.data.queryelement;

import lombok.Data;

@Data
public class OrderBy {
    protected SelectField field;
    protected Direction direction;
}
