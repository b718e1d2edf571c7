/*
 * Runtime-retained annotation for types, carrying a name and update, add-new and delete switches,
 * each true unless set otherwise.
 */
package com.ro.lib.data.crud;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Crud {
    String name() default "";
    boolean update() default true;
    boolean addNew() default true;
    boolean delete() default true;
}
