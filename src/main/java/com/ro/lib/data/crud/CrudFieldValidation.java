package com.ro.lib.data.crud;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to validate fields
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CrudFieldValidation {

    /**
     * sets field as required
     *
     * @return whether the field is required
     */
    boolean isRequired() default false;

    /**
     * set a regular expression for field value validation
     *
     * @return the regular expression
     */
    String regex() default "";

    /**
     * set a numerical field min input
     *
     * @return the minimum value
     */
    int minIntValue() default 0;

}
