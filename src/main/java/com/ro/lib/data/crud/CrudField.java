package com.ro.lib.data.crud;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Field
 */
@Target(value = ElementType.FIELD)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface CrudField {

	/**
	 * Field is shown on list pages
	 */
	boolean list() default true;

	/**
	 * Field is shown on add/ edit pages
	 */
	boolean edit() default true;

	/**
	 * Field is shown on view pages
	 */
	boolean view() default true;

	/**
	 * Field title
	 */
	String value();

	/**
	 * Field Type
	 */
	FieldsType type() default FieldsType.STRING;

	/**
	 * Field order
	 */
	int order() default 1000;

	/**
	 * Put field as not writable
	 */
	boolean isReadOnly() default false;

	/**
	 * Default Value
	 */
	String defaultValue() default "";

	/**
	 * Special field Display
	 */
	enum FieldsType {
		/**
		 * getEditor maps each of these to an editor name. STRING has no mapping of its own, so its
		 * editor is chosen from the field's Java type.
		 */
		STRING, INT, ROLE, REPORT_CREATOR, DEFAULT_PARENT, REPORT_PROPERTIES, JSP_TAG, RANGED_VALUES, XML_EDITOR, DATE_PICKER, TEXT, TEXT_AREA, TIME_PICKER, LINK, READ_ONLY;
	}

}
