/*
 * Builds, by reflection, a description of an entity class annotated with @Crud: its display name,
 * whether it may be updated, deleted or created, its single @Id field, and its @CrudField fields
 * sorted by order. Each field wrapper copies its annotation settings, reads values from instances
 * through bean property access, and picks an editor name. Fields whose type, or whose collection
 * element type, is itself a @Crud class ask the shared CrudProvider for that class's element and
 * its instances to build select options. The list, view and edit subsets are computed on first
 * request and then cached.
 */
package com.ro.lib.data.crud;

import com.ro.lib.util.ReserveOutException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Id;

import lombok.Data;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Immutable;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;

@Data
public class CrudElement {

    private final Class<?> domainClass;
    private final String name;
    private final boolean updatable;
    private final boolean deletable;
    private final boolean newable;
    private Field idField;
    private final CrudProvider crudProvider;
    private final List<CrudElementField> crudFields;

    @Autowired
    private EntityManagerFactory entityManagerFactory;

    /**
     * Filled lazily by the matching getters and never cleared, so each holds the crudFields
     * entries that were present at its first call.
     */
    private transient List<CrudElementField> listFields;
    private transient List<CrudElementField> viewFields;
    private transient List<CrudElementField> editFields;

    /**
     *
     * @param domainClass
     *            - Class annotated with @Crud
     * @param crudProvider
     *            Provider of elements
     */
    public CrudElement(final Class<?> domainClass, final CrudProvider crudProvider) {
        // Any class without @Crud is rejected before any field is set.
        final Crud crud = domainClass.getAnnotation(Crud.class);
        if (crud == null) {
            throw new ReserveOutException(String.format("%s must have the @Crud annotation", domainClass.getName()));
        }
        this.domainClass = domainClass;
        // A blank or whitespace-only name falls back to the simple class name, so a class Order
        // with @Crud(name = " ") is named "Order".
        this.name = StringUtils.isNotBlank(crud.name()) ? crud.name() : domainClass.getSimpleName();
        // Hibernate's @Immutable overrides crud.update(), forcing updatable to false.
        this.updatable = domainClass.getAnnotation(Immutable.class) != null ? false : crud.update();
        this.deletable = crud.delete();
        this.newable = crud.addNew();
        this.crudProvider = crudProvider;
        this.crudFields = new ArrayList<>();
        // getDeclaredFields returns only fields declared on this class, so @CrudField or @Id
        // fields inherited from a superclass are ignored.
        for (final Field field : domainClass.getDeclaredFields()) {
            if (field.getAnnotation(CrudField.class) != null) {
                this.crudFields.add(new CrudElementField(field));
            }
            if (field.getAnnotation(Id.class) != null) {
                // A second @Id field is an error rather than being silently replaced.
                if (this.idField != null) {
                    throw new ReserveOutException("%s has multiple @Id annotated fields", domainClass.getName());
                }
                // Only primitive long, primitive int and String pass; boxed Long or Integer fail
                // because the check compares against the primitive class objects.
                if (field.getType() != long.class && field.getType() != int.class && field.getType() != String.class) {
                    throw new ReserveOutException(" The @Id annotated field in %s is not a supported type %s",
                            domainClass.getName(), field.getType());
                }
                this.idField = field;
            }
        }

        // Sorts ascending by order. Collections.sort is stable, so fields with equal order, such
        // as the default 1000, keep the order getDeclaredFields returned, which the JVM does not
        // specify.
        Collections.sort(crudFields, new Comparator<CrudElementField>() {

            @Override
            public int compare(final CrudElementField o1, final CrudElementField o2) {
                // Three-way comparison giving -1, 0 or 1; orders 5 and 1000 give -1, so the field
                // with order 5 comes first.
                return (o1.order < o2.order ? -1 : (o1.order == o2.order ? 0 : 1));
            }
        });

    }

    /**
     * Calls a public no-argument getEntityTitle on the instance's runtime class. If that method is
     * absent or any reflective call fails, the result falls back to toString(); a null instance
     * gives null.
     */
    public Object getInstanceTitle(final Object instance) {
        try {
            if (instance == null) {
                return null;
            }
            final String titleMethodName = "getEntityTitle";
            final Method methodToInvoke = instance.getClass().getMethod(titleMethodName, (Class<?>[]) null);
            if (methodToInvoke != null) {
                return methodToInvoke.invoke(instance, (Object[]) null);
            }
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            return instance.toString();
        }
        return instance.toString();

    }

    /**
     * Each call builds a new raw repository for domainClass, bound to the supplied EntityManager.
     */
    public JpaRepository getRepo(final EntityManager em) {
        return new SimpleJpaRepository(domainClass, em);

    }

    public CrudElementField getCrudField(final String name) {
        for (final CrudElementField field : crudFields) {
            if (field.name.equals(name)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Keeps only fields flagged list, preserving the sorted order of crudFields; the same list
     * object is returned on later calls.
     */
    public List<CrudElementField> getListFields() {
        if (this.listFields != null){
            return this.listFields;
        }
        listFields = new ArrayList<CrudElement.CrudElementField>();
        for (final CrudElementField field : crudFields) {
            if (field.list) {
                listFields.add(field);
            }
        }
        return listFields;
    }

    /**
     * Same lazy filter as getListFields, using the view flag.
     */
    public List<CrudElementField> getViewFields() {
        if (this.viewFields != null){
            return this.viewFields;
        }
        viewFields = new ArrayList<CrudElementField>();
        for (final CrudElementField field : crudFields) {
            if (field.view) {
                viewFields.add(field);
            }
        }
        return viewFields;
    }

    /**
     * Same lazy filter as getListFields, using the edit flag.
     */
    public List<CrudElementField> getEditFields() {
        if (this.editFields != null){
            return this.editFields;
        }
        editFields = new ArrayList<CrudElementField>();
        for (final CrudElementField field : crudFields) {
            if (field.edit) {
                editFields.add(field);
            }
        }
        return editFields;
    }

    public boolean hasIdField() {
        return this.idField != null;
    }

    /**
     * Precondition: hasIdField() is true. The id is read through the bean getter for the id
     * field's name, not from the field directly.
     */
    public Object getInstanceId(final Object instance) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException{
        return PropertyUtils.getProperty(instance, this.idField.getName());
    }

    /**
     * Non-static inner class, so each field can reach the enclosing element's crudProvider.
     */
    @Data
    public class CrudElementField {

        private Field field;
        private String name;
        private String title;
        private boolean list;
        private boolean edit;
        private boolean view;
        private boolean readOnly;
        private boolean required;
        private int minIntValue;
        private String regexp;
        private String defaultValue;
        private int order;
        private CrudField.FieldsType type;

        public CrudElementField(final Field field) {
            if (field.getAnnotation(CrudField.class) == null) {
                throw new ReserveOutException("Field %s in %s must be annotated with @%s", field.getName(),
                        field.getDeclaringClass().getSimpleName(), CrudField.class.getSimpleName());
            }
            final CrudField annotation = field.getAnnotation(CrudField.class);
            final CrudFieldValidation validationAnnotation = field.getAnnotation(CrudFieldValidation.class);
            this.field = field;
            this.name = field.getName();
            this.title = annotation.value();
            this.list = annotation.list();
            this.edit = annotation.edit();
            this.view = annotation.view();
            this.readOnly = annotation.isReadOnly();
            this.defaultValue = annotation.defaultValue();
            // Without @CrudFieldValidation, required stays false, minIntValue 0 and regexp null.
            if (validationAnnotation != null) {
                this.required = validationAnnotation.isRequired();
                this.minIntValue = validationAnnotation.minIntValue();
                this.regexp = validationAnnotation.regex();
            }
            this.order = annotation.order();
            this.type = annotation.type();
        }

        public boolean isCrud() {
            return isCrudClass(this.field.getType());
        }

        public boolean isCrudTarget() {
            return isCrudClass(this.getCollectionType());
        }

        public CrudElement getCrudElement() {
            if (isCrud()) {
                return crudProvider.getCrudElement(this.field.getType());
            } else if (isCrudTarget()) {
                return crudProvider.getCrudElement(this.getCollectionType());
            }
            return null;
        }

        public Object getInstanceValue(final Object instance) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException{
            return PropertyUtils.getProperty(instance, this.name);
        }

        /**
         * Precedence is a <name>Display method, then booleans as "Yes"/"No", then Joda LocalTime
         * in 12-hour form, where 14:05 prints as "02:05 PM". Null booleans and times give an empty
         * string; anything else is the raw property value.
         */
        public Object displayInstanceValue(final Object instance) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
            if (hasDisplayMethod()) {
                return displayFieldValue(instance);
            } else if (isBooleanField()) {
                final Object property = PropertyUtils.getProperty(instance, this.name);
                // The cast to boolean unboxes the Boolean returned by PropertyUtils.
                return property != null ? ((boolean) property ? "Yes" : "No") : "";
            }else if (isTimeFiled()){
                final DateTimeFormatter dtf = DateTimeFormat.forPattern("hh:mm a");
                final Object property = PropertyUtils.getProperty(instance, this.name);
                return property != null ? dtf.print((LocalTime)property) : "";
            }
            return this.getInstanceValue(instance);
        }

        public Object getInstanceId(final Object instance) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
            if (isCrud()) {
                try {
                    final Method fieldIdMethod = getFieldMethodBySuffix("Id");
                    if (fieldIdMethod != null) {
                        return fieldIdMethod.invoke(instance, (Object[]) null);
                    } else {
                        return getInstanceValue(instance);
                    }
                } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException e) {
                    return null;
                }
            } else {
                return null;
            }
        }

        /**
         * An explicitly set FieldsType wins first. The default STRING falls through to Java type
         * checks: String or Number gives "text", Boolean "boolean", enums "select", collections
         * "multiselect". Primitive int is not a Number, so an int field left as STRING gets
         * "none". DEFAULT_PARENT and ROLE are checked only after those type checks, so a String
         * field typed ROLE gets "text".
         */
        public String getEditor() {
            final Class<?> type = field.getType();
            if (this.type.equals(CrudField.FieldsType.JSP_TAG)) {
                return "JSP_TAG";
            } else if (this.type.equals(CrudField.FieldsType.DATE_PICKER)) {
                return "DATE_PICKER";
            } else if (this.type.equals(CrudField.FieldsType.REPORT_PROPERTIES)) {
                return "REPORT_PROPERTIES";
            } else if (this.type.equals(CrudField.FieldsType.REPORT_CREATOR)) {
                return "REPORT_CREATOR";
            } else if (this.type.equals(CrudField.FieldsType.RANGED_VALUES)) {
                return "RANGED_VALUES";
            } else if (this.type.equals(CrudField.FieldsType.XML_EDITOR)) {
                return "XML_EDITOR";
            } else if (this.type.equals(CrudField.FieldsType.TEXT_AREA)) {
                return "TEXT_AREA";
            } else if (this.type.equals(CrudField.FieldsType.TEXT)) {
                return "text";
            } else if (this.type.equals(CrudField.FieldsType.TIME_PICKER)) {
                return "TIME_PICKER";
            } else if (this.type.equals(CrudField.FieldsType.INT)) {
                return "INT";
            } else if (this.type.equals(CrudField.FieldsType.LINK)) {
                return "LINK";
            } else if (this.type.equals(CrudField.FieldsType.READ_ONLY)) {
                return "READ_ONLY";
            } else if (String.class.isAssignableFrom(type)) {
                return "text";
            } else if (Number.class.isAssignableFrom(type)) {
                return "text";
            } else if (Boolean.class.isAssignableFrom(type) || boolean.class.isAssignableFrom(type)) {
                return "boolean";
            } else if (Enum.class.isAssignableFrom(type)) {
                return "select";
            } else if (Collection.class.isAssignableFrom(type)) {
                return "multiselect";
            } else if (this.type.equals(CrudField.FieldsType.DEFAULT_PARENT)) {
                return "DEFAULT_PARENT";
            } else if (this.type.equals(CrudField.FieldsType.ROLE)) {
                return "ROLE";
            } else if (isCrudClass(type)) {
                return "select";
            }

            return "none";

        }

        /**
         * Accepts both the boxed Boolean and the primitive boolean.
         */
        public boolean isBooleanField() {
            final Class<?> type = this.field.getType();
            if( Boolean.class.isAssignableFrom(type)
                    || boolean.class.isAssignableFrom(type) ){
                return true;
            }
            return false;


        }
        /**
         * Matches only Joda LocalTime, not java.time.
         */
        public boolean isTimeFiled(){
            final Class<?> type = this.field.getType();
            if( LocalTime.class.isAssignableFrom(type) ){
                return true;
            }
            return false;

        }
        /**
         * There is a public no-argument method named &lt;fieldName&gt;Display
         */
        public boolean hasDisplayMethod(){
            if( getFieldMethodBySuffix("Display") != null ){
                return true;
            }
            return false;
        }
        /**
         * Looks up a public no-argument method named <fieldName><suffix> on the declaring class,
         * including inherited public methods; for example field status with suffix "Display" looks
         * for statusDisplay(). Returns null when the method is absent or the lookup is denied.
         */
        public Method getFieldMethodBySuffix(final String suffix){
            Method methodToFind = null;
            try {
                final String methodName = this.name + suffix;
                methodToFind = this.field.getDeclaringClass().getMethod(methodName , (Class<?>[]) null);
                if( methodToFind == null ){
                    return null;
                }
            } catch (NoSuchMethodException | SecurityException | IllegalArgumentException e) {
                return null;
            }
            return methodToFind;
        }
        /**
         * Falls back to the plain property value when no display method exists; any reflective
         * failure gives an empty string instead of propagating.
         */
        public Object displayFieldValue(final Object instance){
            try {
                final Method fieldDisplayMethod = this.getFieldMethodBySuffix("Display");
                if( fieldDisplayMethod != null ){
                    return fieldDisplayMethod.invoke(instance, (Object[]) null);
                }
                return this.getInstanceValue(instance);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException e) {
                return "";
            }
        }

        public List<Object> getSelectOptions() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException{
            final List<Object> options = new ArrayList<Object>();
            Class<?> type = field.getType();
            if (Enum.class.isAssignableFrom(type)) {
                for (final Object o : EnumSet.allOf((Class<? extends Enum>) field.getType())) {
                    options.add(o);
                }
            } else if (isCrudCollection() || isCrudClass(type)) {
                if(isCrudCollection()) {
                    // For a collection the options come from its element class, for example Role
                    // for a Set<Role> field.
                    type = this.getCollectionType();
                }

                final CrudElement collectionCrudElement = crudProvider.getCrudElement(type);
                if (collectionCrudElement != null) {
                    for (final Object instance : crudProvider.getInstances(collectionCrudElement)) {
                        options.add(instance);
                    }
                }
            }
            return options;
        }

        public String getSelectValue() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
            Class<?> type = field.getType();
            if (!isCrudCollection() && !isCrudClass(type)) {
                return null;
            }
            if (isCrudCollection()) {
                type = this.getCollectionType();
            }
            // A referenced crud class without an @Id field has no select value.
            final CrudElement crudElement = crudProvider.getCrudElement(type);
            return crudElement.hasIdField() ? crudElement.getIdField().getName() : null;
        }

        /**
         * Assumes the collection field is declared with a generic type whose first argument is a
         * concrete class, so Set<Role> yields Role. Non-collection fields give null.
         */
        private Class<?> getCollectionType() {
            if (Collection.class.isAssignableFrom(this.field.getType())) {
                final ParameterizedType pt = (ParameterizedType) this.field.getGenericType();
                return (Class<?>) pt.getActualTypeArguments()[0];
            } else {
                return null;
            }
        }

        private boolean isCrudCollection() {
            return isCrudClass(this.getCollectionType());
        }

        private boolean isCrudClass(final Class<?> clazz) {
            return clazz != null && clazz.getAnnotation(Crud.class) != null;
        }

    }

    public void setEntityManagerFactory(final EntityManagerFactory entityManagerFactory) {
        this.entityManagerFactory = entityManagerFactory;
    }

}
