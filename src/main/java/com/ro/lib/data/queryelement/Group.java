/*
 * Names the select field a query groups by.
 */
package com.ro.lib.data.queryelement;

import lombok.Data;

@Data
public class Group {
    protected SelectField field;
}
