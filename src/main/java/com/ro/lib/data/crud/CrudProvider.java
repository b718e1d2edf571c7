/*
 * Registers entity classes marked with Crud under a base package and runs generic list, load,
 * create, update and delete operations on them through repositories obtained from each
 * CrudElement. At startup afterPropertiesSet scans the package and indexes every element twice, by
 * name and by domain class, in two maps that later lookups share. Each data operation opens its
 * own EntityManager from the factory, then clears and closes it in a finally block, so it hands
 * back detached objects. Writes run in a transaction and then evict the written class from the
 * shared cache. Request values arrive as string arrays keyed by field name and are converted with
 * the Spring ConversionService taken from the bean factory.
 */
package com.ro.lib.data.crud;

import com.ro.lib.util.ReserveOutException;
import com.ro.lib.util.threading.ClasspathScanner;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.ConversionService;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.util.StringUtils;

/**
 * A crud informative object class
 */
public class CrudProvider implements InitializingBean, BeanFactoryAware {

    /**
     * Package root that the startup scan searches; it must be set before afterPropertiesSet runs,
     * since the scan reads it there.
     */
    private String basePackage;
    @Autowired
    private EntityManagerFactory entityManagerFactory;
    /**
     * Elements keyed by name; filled only in afterPropertiesSet or through setElementMap, so
     * lookups before either meet a null map.
     */
    private Map<String, CrudElement> elementMap;
    /**
     * Same elements keyed by their domain class, for lookups from an entity type.
     */
    private Map<Class<?>, CrudElement> classMap;
    /**
     * Supplies the ConversionService each time a conversion is needed, rather than holding one in
     * a field.
     */
    private BeanFactory beanFactory;

    /**
     * Scans given packages for crud annotated classes.
     *
     * @throws Exception
     */
    public void afterPropertiesSet() throws Exception {
        // Fresh concurrent maps on each call, so a repeated call rebuilds the index instead of
        // adding to it; ConcurrentHashMap rejects null keys, so an element with a null name or
        // domain class makes the put throw.
        elementMap = new ConcurrentHashMap<>();
        classMap = new ConcurrentHashMap<>();
        ClasspathScanner scanner = new ClasspathScanner();
        List<Class<?>> classes = scanner.scanClasspath(this.basePackage, Crud.class);
        for (Class<?> crudClass : classes) {
            CrudElement element = new CrudElement(crudClass, this);
            // When two classes yield the same name, the one scanned later replaces the earlier in
            // elementMap, while both stay in classMap under their own classes.
            elementMap.put(element.getName(), element);
            classMap.put(element.getDomainClass(), element);
        }
    }

    /**
     * Returned the CrudElement by name
     *
     * @param name of crudElement
     * @return CrudElement element
     */
    public CrudElement getCrudElement(String name) {
        // Unknown names give null; a null name throws, as ConcurrentHashMap does not accept null
        // keys.
        return elementMap.get(name);
    }

    /**
     * Returned the CrudElement by domain Class
     *
     * @param clazz domain class
     * @return CrudElement element
     */
    public CrudElement getCrudElement(Class<?> clazz) {
        return classMap.get(clazz);
    }

    /**
     * Returns a list of instances for this crud element.
     *
     * @param element
     * @return list
     */
    public List<?> getInstances(CrudElement element) {
        // Only the first page of at most 1000 instances is read, so an element with 2500 rows
        // yields just 1000 of them; a failed query gives a null page and so a null list.
        Page<?> page = getInstances(element, new PageRequest(0, 1000));
        return page == null ? null : page.getContent();
    }

    /**
     * Returns a page of instances for a pageable element.
     *
     * @param element
     * @param pageable
     * @return page
     */
    public Page<?> getInstances(CrudElement element, Pageable pageable) {
        if (element == null) {
            throw new ReserveOutException("CrudElement cannot be null");
        }
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            return element.getRepo(em).findAll(pageable);
        } catch (Exception e) {
            // Any repository failure yields null rather than an exception.
            return null;
        } finally {
            // Clearing before closing detaches every entity loaded here, so the returned page
            // holds detached objects.
            em.clear();
            em.close();
        }
    }

    /**
     * Loads a persisted instance by id
     *
     * @param element
     * @param id
     * @return instance
     */
    public Object getInstance(CrudElement element, String id) {
        if (element == null || id == null) {
            throw new ReserveOutException("CrudElement cannot be null");
        }
        // The converter is fetched from the bean factory on each call, so the factory must hold a
        // ConversionService bean.
        ConversionService conversionService = beanFactory.getBean(ConversionService.class);
        // The string id is converted to the declared type of the id field, for example "42" to a
        // Long when the id field is long.
        Serializable serializedId = (Serializable) conversionService.convert(id, element.getIdField().getType());
        EntityManager em = entityManagerFactory.createEntityManager();
        // A failed lookup is passed on, so callers can tell it from "not found", which gives null.
        try {
            return element.getRepo(em).findOne(serializedId);
        } finally {
            em.clear();
            em.close();
        }
    }

    /**
     * Creates a new instance
     *
     * @param element
     * @return a new instance
     */
    public Object getInstance(CrudElement element) {
        if (element == null) {
            throw new ReserveOutException("CrudElement cannot be null");
        }
        try {
            // Needs an accessible no-argument constructor; both reflective failures are printed
            // and then turned into the ReserveOutException below.
            return element.getDomainClass().newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        throw new ReserveOutException("CrudElement cannot be instantiated");
    }

    /**
     * Saves a new instance
     *
     * @param element
     * @param values
     * @param parentInstance
     * @throws Exception
     */
    public void createNewInstance(CrudElement element, Map<String, String[]> values, Object parentInstance)
            throws Exception {
        // The EntityManager is opened before the entity is built, so the finally block closes it
        // whichever step fails.
        EntityManager em = entityManagerFactory.createEntityManager();
        ConversionService conversionService = beanFactory.getBean(ConversionService.class);
        try {
            Object entity = getInstance(element);
            // Every edit field is written, also those absent from values, which get null.
            for (CrudElement.CrudElementField field : element.getEditFields()) {
                String[] newValues = values.get(field.getName());
                Object value = null;
                if (newValues != null && newValues.length != 0) {
                    // A field with the DEFAULT_PARENT editor takes parentInstance, but only when
                    // the request holds a non-empty value array for it; the submitted value itself
                    // is ignored.
                    if (field.getEditor().equals("DEFAULT_PARENT")) {
                        value = parentInstance;
                    } else {
                        if (field.isCrud()) {
                            // Fields referring to another crud element are resolved by loading
                            // that entity, using the first submitted value as its id.
                            value = getInstance(field.getCrudElement(), newValues[0]);
                        } else if (field.isCrudTarget()) {
                            throw new ReserveOutException("Failed to create an instance of %s",
                                    field.getField().getType().getName());
                        } else {
                            // An empty first value on a primitive field leaves value null, because
                            // an empty string cannot become a primitive; for example "" for an int
                            // field is skipped, while "" for an Integer field is still handed to
                            // the converter.
                            if (!field.getField().getType().isPrimitive() || (
                                    !ArrayUtils.isEmpty(values.get(field.getName())) && !StringUtils
                                            .isEmpty(values.get(field.getName())[0]))) {
                                // The whole string array, not only its first entry, is handed to
                                // the converter, with the field's declared type as the target.
                                value = conversionService
                                        .convert(values.get(field.getName()), field.getField().getType());
                            }
                        }
                    }
                }
                BeanUtils.setProperty(entity, field.getName(), value);
            }
            em.getTransaction().begin();
            // The saved result replaces entity, since save may return a different managed copy.
            entity = element.getRepo(em).save(entity);
            em.getTransaction().commit();
            // Evicting the class from the factory's shared cache after commit keeps later
            // EntityManagers from reading cached state of that type from before the write.
            em.getEntityManagerFactory().getCache().evict(entity.getClass());
        } catch (Exception e) {
            // The rollback runs only when the failure happened inside the open transaction;
            // failures while filling fields occur before begin and are rethrown unchanged.
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            throw e;
        } finally {
            em.clear();
            em.close();
        }
    }

    /**
     * Removes an instance from persistence
     *
     * @param element
     * @param id
     */
    public void removeInstance(CrudElement element, String id) {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            // The entity is loaded through getInstance, which uses and closes its own
            // EntityManager, before the delete runs in this one's transaction.
            Object entity = getInstance(element, id);
            em.getTransaction().begin();
            element.getRepo(em).delete(entity);
            em.getTransaction().commit();
            em.getEntityManagerFactory().getCache().evict(entity.getClass());
        } catch (Exception e) {
            System.out.println(e);
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            // Every failure, checked or not, is rolled back if needed and rethrown as a
            // ReserveOutException carrying the text of the original exception.
            throw new ReserveOutException(e + "");
        } finally {
            em.clear();
            em.close();
        }
    }

    /**
     * Updates an instance
     *
     * @param element
     * @param id
     * @param values
     * @return the saved instance, or null if the update failed
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public Object updateInstance(CrudElement element, String id, Map<String, String[]> values)
            throws IllegalAccessException, InvocationTargetException {
        EntityManager em = entityManagerFactory.createEntityManager();
        ConversionService conversionService = beanFactory.getBean(ConversionService.class);
        // A new blank instance is created first; the lookup below replaces it when the id field
        // type matches one of the three branches.
        Object entity = getInstance(element);
        try {
            // This first transaction covers only the lookup and is committed before the fields are
            // applied, so the save below opens a second one on the same EntityManager.
            em.getTransaction().begin();
            Field idField = element.getIdField();
            // The id is looked up by the type of the id field, int, long or String, the types
            // CrudElement accepts.
            if (idField.getType().equals(int.class)) {
                // A non-numeric id for an int or long id field throws NumberFormatException here,
                // which the catch turns into a null result.
                entity = element.getRepo(em).findOne(Integer.parseInt(id));
            } else if (idField.getType().equals(long.class)) {
                entity = element.getRepo(em).findOne(Long.parseLong(id));
            } else if (idField.getType().equals(String.class)) {
                entity = element.getRepo(em).findOne(id);
            }
            em.getTransaction().commit();
            for (CrudElement.CrudElementField field : element.getEditFields()) {
                // a "_"-prefixed key also marks the field as submitted, even without a value
                if (values.containsKey(field.getName()) || values.containsKey("_" + field.getName())) {
                    // Fields not named in values keep the state loaded from the database; a field
                    // marked only by "_name", with no "name" key, gets null.
                    String[] newValues = values.get(field.getName());
                    Object value = null;
                    if (newValues != null && newValues.length != 0) {
                        // Unlike createNewInstance, the DEFAULT_PARENT editor gets no special case
                        // here, so such a field is handled by its type like any other.
                        if (field.isCrud()) {
                            value = getInstance(field.getCrudElement(), newValues[0]);
                        } else if (field.isCrudTarget()) {
                            throw new ReserveOutException("Failed to create an instance of %s",
                                    field.getField().getType().getName());
                        } else {
                            if (!field.getField().getType().isPrimitive() || (
                                    !ArrayUtils.isEmpty(values.get(field.getName())) && !StringUtils
                                            .isEmpty(values.get(field.getName())[0]))) {
                                value = conversionService
                                        .convert(values.get(field.getName()), field.getField().getType());
                            }
                        }
                    }
                    BeanUtils.setProperty(entity, field.getName(), value);
                }
            }
            em.getTransaction().begin();
            entity = element.getRepo(em).save(entity);
            em.getTransaction().commit();
            em.getEntityManagerFactory().getCache().evict(entity.getClass());
        } catch (Exception e) {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            // Any failure rolls back an open transaction and returns null instead of throwing.
            return null;
        } finally {
            em.clear();
            em.close();
        }
        // Reached only on success, returning the result of save.
        return entity;
    }

    public String getBasePackage() {
        return basePackage;
    }

    public EntityManagerFactory getEntityManagerFactory() {
        return entityManagerFactory;
    }

    public void setBasePackage(String basePackage) {
        this.basePackage = basePackage;
    }

    public void setEntityManagerFactory(EntityManagerFactory entityManagerFactory) {
        this.entityManagerFactory = entityManagerFactory;
    }

    public void setElementMap(Map<String, CrudElement> elementMap) {
        this.elementMap = elementMap;
    }

    public void setClassMap(Map<Class<?>, CrudElement> classMap) {
        this.classMap = classMap;
    }

    public void setBeanFactory(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    @Override
    public String toString() {
        return "CrudProvider(basePackage=" + getBasePackage() + ", entityManagerFactory=" + getEntityManagerFactory()
                + ", elementMap=" + getElementMap() + ", classMap=" + getClassMap() + ", beanFactory=" + beanFactory
                + ")";
    }

    /**
     * Equality rests on basePackage alone; providers with the same package, or both with none, are
     * equal whatever their factories or maps hold.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof CrudProvider)) {
            return false;
        }
        CrudProvider other = (CrudProvider) o;
        // canEqual lets a subclass that overrides it refuse equality with a plain CrudProvider,
        // which keeps equals symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        Object thisBasePackage = getBasePackage();
        Object otherBasePackage = other.getBasePackage();
        if (thisBasePackage == null ? otherBasePackage != null : !thisBasePackage.equals(otherBasePackage)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof CrudProvider;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, only basePackage is hashed: a null package gives 1 * 59 + 0 =
        // 59.
        final int prime = 59;
        int result = 1;
        Object basePackageValue = getBasePackage();
        result = result * prime + (basePackageValue == null ? 0 : basePackageValue.hashCode());
        return result;
    }

    protected Map<String, CrudElement> getElementMap() {
        return elementMap;
    }

    protected Map<Class<?>, CrudElement> getClassMap() {
        return classMap;
    }
}
