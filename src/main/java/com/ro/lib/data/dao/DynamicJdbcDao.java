/*
 * Builds and runs a JPA criteria query at run time for one entity class, from descriptive select
 * fields, filters, groups and orders. setEntityClazz must be called first: it opens a new
 * EntityManager from the factory, creates the builder, query and root, and empties every collected
 * list and cache. The add methods turn SelectField names into expressions through
 * selectFieldToExpression and fieldToPath, which caches each dotted prefix so repeated references
 * share one path or join. performSelect puts the collected pieces into one multiselect, runs one
 * page, stores the reported row count in totalCount and closes the entity manager, so the next
 * query needs another setEntityClazz.
 */
package com.ro.lib.data.dao;

import com.ro.lib.data.queryelement.Direction;
import com.ro.lib.data.queryelement.Filter;
import com.ro.lib.data.queryelement.Function;
import com.ro.lib.data.queryelement.Group;
import com.ro.lib.data.queryelement.Operation;
import com.ro.lib.data.queryelement.OrderBy;
import com.ro.lib.data.queryelement.SelectField;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.metamodel.BasicType;
import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.PluralAttribute;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.jpa.criteria.path.AbstractFromImpl;
import org.hibernate.jpa.criteria.path.ListAttributeJoin;
import org.hibernate.jpa.criteria.path.PluralAttributePath;
import org.hibernate.jpa.criteria.path.SingularAttributePath;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lombok generates the accessors; the explicit setEntityClazz takes the place of the generated
 * setter, so choosing an entity also resets all query state.
 */
@Data
public class DynamicJdbcDao {

    /**
     * Select expressions in the order they were added; multiselect keeps this order, so each
     * result row's columns follow it.
     */
    private final List<Expression> fields = new LinkedList<>();
    private final List<Order> orderBy = new LinkedList<>();
    private final List<Expression> groupBy = new LinkedList<>();
    /**
     * Predicates ANDed together into the WHERE clause by performSelect.
     */
    private final List<Expression> filters = new LinkedList<>();
    /**
     * HAVING predicates; LIKE filters on a field that carries a function land here instead of in
     * filters.
     */
    private final List<Expression> having = new LinkedList<>();
    /**
     * Joins keyed by the Java type of the joined path, so two routes to the same type reuse one
     * join.
     */
    private final Map<Class, Join> joins = new HashMap<>();
    /**
     * Cache from a dotted name or prefix to its resolved Path or Join; join conditions look up
     * their join here, so an entry must exist before a join condition names it.
     */
    private final Map<String, Path> preperedPathes = new HashMap<>();
    /**
     * When non-null, performSelect sets the session time zone to this value before querying and
     * sets it back to 'SYSTEM' afterwards.
     */
    private String timezone;
    private CriteriaBuilder criteriaBuilder;
    private CriteriaQuery criteriaQuery;
    private Root from;
    /**
     * Filled by performSelect; stays null until a select has run.
     */
    private BigInteger totalCount;
    private Class entityClazz;
    private EntityManager entityManager;
    private EntityManagerFactory entityManagerFactory;
    /**
     * Matches each run of characters that are not braces, which splits a LINK: template into
     * literal pieces and placeholder names.
     */
    private static Pattern linkPattern = Pattern.compile("[^\\{\\}]+", Pattern.DOTALL);

    /**
     * Requires entityManagerFactory, which the constructor sets; each call opens a new
     * EntityManager, because performSelect closes the previous one.
     */
    public void setEntityClazz(Class clazzToSet) {
        this.entityManager = this.entityManagerFactory.createEntityManager();
        this.entityClazz = clazzToSet;
        this.criteriaBuilder = this.entityManager.getCriteriaBuilder();
        this.criteriaQuery = this.criteriaBuilder.createQuery();
        this.from = criteriaQuery.from(this.entityClazz);

        // The old expressions, joins and cached paths belong to the previous query's root, so they
        // must not carry over into the new query.
        this.fields.clear();
        this.orderBy.clear();
        this.groupBy.clear();
        this.filters.clear();
        this.having.clear();
        this.joins.clear();
        this.preperedPathes.clear();

    }

    /**
     * Only stores the manager and its factory; no query or root exists until setEntityClazz is
     * called.
     */
    public DynamicJdbcDao(EntityManager entityManager) {
        this.entityManager = entityManager;
        this.entityManagerFactory = entityManager.getEntityManagerFactory();
    }

    public List performSelect() {
        // First page, ten rows.
        return performSelect(0, 10);
    }

    @Transactional
    public List performSelect(int pageId, int pageSize) {
        // Uses the entity manager's own resource-local transaction, begun and ended inside this
        // method.
        this.entityManager.getTransaction().begin();
        try {
            if (this.timezone != null) {
                Query query = this.entityManager.createNativeQuery("SET time_zone = :timezone");
                query.setParameter("timezone", this.timezone);
                query.executeUpdate();
            }

            // With no fields added, every field declared directly on the entity class with @Column
            // is selected.
            if (fields.size() == 0) {
                //add all entity fields
                dynamicExpressionAdding();
            }
            CriteriaQuery select = this.criteriaQuery.multiselect(fields);
            //apply order
            select.orderBy(this.getOrderBy());
            //apply group
            select.groupBy(this.getGroupBy());
            //apply filters
            Predicate predicate = this.getCriteriaBuilder().conjunction();
            // Starting from conjunction(), which is always true, makes an empty filter list
            // produce a WHERE that matches every row.
            for (Expression ex : this.getFilters()) {
                predicate = this.getCriteriaBuilder().and(predicate, ex);
            }
            select.where(predicate);
            //apply having
            if (this.getHaving().size() > 0) {
                Predicate havingPredicate = this.getCriteriaBuilder().conjunction();
                for (Expression ex : this.getHaving()) {
                    havingPredicate = this.getCriteriaBuilder().and(havingPredicate, ex);
                }
                select.having(havingPredicate);
            }
        
            TypedQuery typedQuery = this.entityManager.createQuery(select);
            // Offset is page times size, e.g. pageId 2 and pageSize 10 skip 20 rows and return
            // rows 20 to 29.
            typedQuery.setFirstResult(pageId * pageSize);
            typedQuery.setMaxResults(pageSize);
            List results = typedQuery.getResultList();
            // FOUND_ROWS reports on the statement that ran just before it on the same connection,
            // so this must follow the select directly inside the same transaction.
            Query countQuery = this.entityManager.createNativeQuery("SELECT FOUND_ROWS()  limit 1");
            this.totalCount = (BigInteger) countQuery.getSingleResult();

            // Puts the session time zone back before commit so later use of the connection is not
            // shifted.
            if (this.timezone != null) {
                Query query = this.entityManager.createNativeQuery("SET time_zone = 'SYSTEM';");
                query.executeUpdate();
            }
            entityManager.getTransaction().commit();
            return results;
        } catch (RuntimeException e) {
            // On a failure the session zone is put back as well, before the rollback.
            if (entityManager.getTransaction().isActive()) {
                if (this.timezone != null) {
                    this.entityManager.createNativeQuery("SET time_zone = 'SYSTEM';").executeUpdate();
                }
                entityManager.getTransaction().rollback();
            }
            throw e;
        } finally {
            // Runs on success and failure alike; after close this entity manager cannot be used
            // again, hence the new one opened by setEntityClazz.
            entityManager.clear();
            entityManager.close();
        }
    }

    /**
     * Returns the count stored by the last performSelect, or null if none has run.
     */
    public BigInteger performCount() {
        return this.getTotalCount();
    }

    public void addFields(List<SelectField> fields) {
        for (SelectField field : fields) {
            this.addField(field);
        }
    }

    public void addField(String name, Function function) {
        this.addField(this.getSelectField(function, name));
    }

    public void addField(SelectField selectField) {
        this.fields.add(this.selectFieldToExpression(selectField));
    }

    /**
     * Filters whose expression comes back null, because their value is empty or because the
     * predicate went to HAVING, add nothing to WHERE.
     */
    public void addFilter(Filter filter) {
        Expression expression = this.getFilterExpression(filter);
        if (expression != null) {
            this.filters.add(expression);
        }
    }

    /**
     * Returns null when both value and values are empty, which includes IS_NOT_NULL filters with
     * no value. Resolving the field first may add joins and cached paths as a side effect.
     */
    private Expression getFilterExpression(Filter filter) {
        if (StringUtils.isEmpty(filter.getValue()) && (filter.getValues() == null || filter.getValues().size() == 0)) return null;

        Predicate predicate = null;
        Expression fieldExpression = this.selectFieldToExpression(filter.getField());
        switch (filter.getOperation()) {
            case LIKE:
                // Lower-cased and wrapped in percent signs only if it has none, e.g. "Abc" becomes
                // "%abc%" while "ab%" stays as a prefix match. The field is cast to String and
                // lower-cased, so the match ignores case.
                String val = filter.getValue().toLowerCase();
                if (val.indexOf('%') < 0) {
                    val = "%".concat(val).concat("%");
                }
                predicate = this.getCriteriaBuilder().like(this.getCriteriaBuilder().lower(fieldExpression.as(String.class)), val);
                // When the field carries a function, the predicate goes to HAVING and null is
                // returned so addFilter does not also put it in WHERE.
                if (filter.getField().getFunction() != null) {
                    this.getHaving().add(predicate);
                    predicate = null;
                }
                break;

            case EQUAL:
                Object value = filter.getValue();
                Class clazz = fieldExpression.getJavaType();
                // Enum fields convert the text by constant name; the name check matches only the
                // primitive boolean type, not Boolean.
                if (clazz.isEnum()) {
                    value = Enum.valueOf(clazz, value.toString());
                } else if (clazz.getName().equals("boolean")) {
                    value = Boolean.valueOf(value.toString());
                }

                // For DAYOFYEAR the value counts days back from today, e.g. value "3" on day 100
                // of the year compares against day 97.
                if (filter.getField().getFunction() == Function.DAYOFYEAR) {
                    LocalDate date = new LocalDate();
                    date = date.minusDays(Integer.valueOf(value.toString()));
                    value = date.dayOfYear().get();
                }
                predicate = this.getCriteriaBuilder().equal(fieldExpression, value);
                break;
            case NOT_EQUAL:
                // Only enum conversion is done here; other types are compared with the raw string.
                Object filterValue = filter.getValue();
                Class filterClazz = fieldExpression.getJavaType();
                if (filterClazz.isEnum()) {
                    filterValue = Enum.valueOf(filterClazz, filterValue.toString());
                }
                predicate = this.getCriteriaBuilder().notEqual(fieldExpression, filterValue);
                break;
            case GREATER_THAN:
                // Inclusive comparison (ge) with the value parsed as a double; a non-numeric value
                // throws NumberFormatException.
                predicate = this.getCriteriaBuilder().ge(fieldExpression, Double.parseDouble(filter.getValue()));
                break;
            case LESS_THAN:
                // Inclusive comparison (le), parsed the same way.
                predicate = this.getCriteriaBuilder().le(fieldExpression, Double.parseDouble(filter.getValue()));
                break;
            case IS_NOT_NULL:
                predicate = this.getCriteriaBuilder().isNotNull(fieldExpression);
                break;
            case IN:
                // Uses the values list, not value.
                clazz = fieldExpression.getJavaType();
                if (clazz.isEnum()) {
                    List list = new LinkedList();
                    for (Object str : filter.getValues()) {
                        list.add(Enum.valueOf(clazz, str.toString()));
                    }

                    predicate = fieldExpression.in(list);
                } else if (clazz == boolean.class) {
                    List<Boolean> list = new LinkedList<>();
                    for (Object obj : filter.getValues()) {
                        // "true" in any case or "1" becomes true; every other entry becomes false.
                        list.add("true".equalsIgnoreCase(obj.toString()) || "1".equals(obj.toString()));
                    }
                    predicate = fieldExpression.in(list);
                } else {
                    predicate = fieldExpression.in(filter.getValues());
                }
                break;
            case OBJ_NOT_EQUAL:
                // The value is a field name, so this compares two columns rather than a column and
                // a constant.
                predicate = this.getCriteriaBuilder().notEqual(fieldExpression, fieldToPath(filter.getValue()));
                break;

        }

        // Null for any operation not handled above and for LIKE moved to HAVING.
        return predicate;
    }

    public void addFilters(List<Filter> filters) {
        for (Filter filter : filters) {
            this.addFilter(filter);
        }
    }

    /**
     * Added as given, without the empty-value check of addFilter.
     */
    public void addFilterExpression(Expression ex) {
        this.filters.add(ex);
    }

    public void addGroup(Group group) {
        // Every group expression is also selected, so grouped columns appear in the result rows.
        Expression exp = this.selectFieldToExpression(group.getField());
        this.groupBy.add(exp);
        // For MONTH and WEEK the select shows DATE of the field, while grouping still uses the
        // MONTH or WEEK expression; the field name resolves to the same cached path.
        if (group.getField().getFunction() == Function.MONTH || group.getField().getFunction() == Function.WEEK) {
            SelectField field = new SelectField();
           field.setName(group.getField().getName());
            field.setFunction(Function.DATE);
           this.fields.add(this.selectFieldToExpression(field));
        } else {
            this.fields.add(exp);
        }
    }

    public void addGroups(List<Group> groups) {
        for (Group group : groups) {
            this.addGroup(group);
        }
    }

    public void addOrder(OrderBy order) {

        Expression exp = this.selectFieldToExpression(order.getField());

        switch (order.getDirection()) {
            // Both lower-case and upper-case ascending constants sort ascending; every other
            // direction sorts descending.
            case asc:
            case ASC:
                this.orderBy.add(this.criteriaBuilder.asc(exp));
                break;

            default:
                this.orderBy.add(this.criteriaBuilder.desc(exp));
        }
    }

    public void addOrders(List<OrderBy> orders) {
        for (OrderBy order : orders) {
            this.addOrder(order);
        }
    }

    private void dynamicExpressionAdding() {
        // getDeclaredFields covers only fields declared on the entity class itself, not inherited
        // ones.
        for (java.lang.reflect.Field field : this.getEntityClazz().getDeclaredFields()) {

            if (field.getAnnotation(Column.class) != null) {
                this.fields.add(this.from.get(field.getName()));
            }
        }
    }

    /**
     * Works in three steps: picks a base expression from the syntax of the name, wraps it in the
     * requested function, then attaches any join condition to the join named by its field prefix.
     * The indexOf > 0 tests require the operator after the first character, and only the first two
     * operands are used, e.g. "price*qty" becomes prod(price, qty).
     */
    private Expression selectFieldToExpression(SelectField field) {
        Object o;
        // For a literal function field the name itself is the literal text.
        if (field.isFunctionField() && field.getFunction() == Function.LITERAL) {
            return this.getCriteriaBuilder().literal(field.getName());
        } else {
            Expression expression = null;
            if (field.getName().startsWith("LINK:")) {
                // Template, e.g. "LINK:/item/{id}/view" gives the pieces "/item/", "id" and
                // "/view"; "id" follows a '{' so it becomes a path, the others literals, all
                // concatenated onto an empty literal.
                String link = field.getName().replaceAll("LINK:", "");
                Matcher matcher = this.linkPattern.matcher(link);
                if(matcher.find()){
                    o = this.getCriteriaBuilder().literal("");
                    do {
                        String group = matcher.group();
                        if (!StringUtils.isEmpty(group)) {
                            // For a piece starting at index 0 the first character itself is
                            // tested; it is never '{', so such a piece is always a literal.
                            int matchIndex = matcher.start() > 0 ? matcher.start() - 1 : 0;
                            if (link.charAt(matchIndex) == '{') {
                                o = this.getCriteriaBuilder().concat((Expression) o, fieldToPath(group));
                            } else {
                                o = this.getCriteriaBuilder().concat((Expression) o, this.getCriteriaBuilder().literal(group));
                            }
                        }
                    }while (matcher.find());
                }else{
                    // No non-brace text means the link is empty or only braces, kept as one
                    // literal.
                    o = this.getCriteriaBuilder().literal(link);
                }
            }else if (field.getName().indexOf("/") > 0) {
                String[] fields = field.getName().split("/");
                o = this.getCriteriaBuilder().quot(this.fieldToPath(fields[0]), this.fieldToPath(fields[1]));
            } else if (field.getName().indexOf("*") > 0) {
                String[] fields = field.getName().split("\\*");
                o = this.getCriteriaBuilder().prod(this.fieldToPath(fields[0]), this.fieldToPath(fields[1]));
            } else if (field.getName().indexOf("-") > 0) {
                String[] fields = field.getName().split("-");
                o = this.getCriteriaBuilder().diff(this.fieldToPath(fields[0]), this.fieldToPath(fields[1]));
            } else if (field.getFunction() == Function.CONCAT) {
                // Two comma-separated fields joined with one space. Setting the function to null
                // changes the caller's SelectField so the function switch below skips it.
                String[] fields = field.getName().split(",");
                expression = this.getCriteriaBuilder().concat(this.fieldToPath(fields[0]), " ");
                o = this.getCriteriaBuilder().concat(expression, this.fieldToPath(fields[1]));
                field.setFunction(null);
            } else if (field.getName().indexOf("=") > 0 || field.getName().indexOf("<>") > 0) {
                // Only the left side becomes the path; the right side is read again by
                // COUNT_IF_EQUAL and COUNT_IF_NOT_EQUAL below.
                String[] fields = field.getName().split("=|(<>)");
                o = this.fieldToPath(fields[0]);
            } else if (field.getFunction() == Function.SUM_GROUP_DISTINCT) {
                // Name has the form "value|key"; only the value part is resolved here, the key
                // later in the function switch.
                String[] fields = field.getName().split("\\|");
                o = this.fieldToPath(fields[0]);
            } else if (field.getFunction() == Function.DECIMAL_SUM_GROUP_DISTINCT) {
                String[] fields = field.getName().split("\\|");
                o = this.fieldToPath(fields[0]);
            } else {
                o = this.fieldToPath(field.getName());
            }

            if (field.isFunctionField()) {

                switch (field.getFunction()) {
                    case SUM:
                        o = this.getCriteriaBuilder().sum((Expression) o);
                        break;
                    case COUNT:
                        o = this.getCriteriaBuilder().count((Expression) o);
                        break;
                    case LENGTH:
                        o = this.getCriteriaBuilder().length((Expression) o);
                        break;
                    case MIN:
                        o = this.getCriteriaBuilder().min((Expression) o);
                        break;
                    case MAX:
                        o = this.getCriteriaBuilder().max((Expression) o);
                        break;
                    case AVG:
                        o = this.getCriteriaBuilder().avg((Expression) o);
                        break;
                    case LWR:
                        o = this.getCriteriaBuilder().lower((Expression) o);
                        break;
                    case ISNULL:
                        o = this.getCriteriaBuilder().isNull((Expression) o);
                        break;
                    case IS_NOT_NULL:
                        o = this.getCriteriaBuilder().isNotNull((Expression) o);
                        break;
                    case COUNT_DISTINCT:
                        o = this.getCriteriaBuilder().countDistinct((Expression) o);
                        break;
                    case LITERAL:
                        o = this.getCriteriaBuilder().literal(o);
                        break;
                    case COUNT_IF_EQUAL:
                    case COUNT_IF_NOT_EQUAL:
                        // e.g. "status=OPEN" with COUNT_IF_EQUAL emits a database function named
                        // COUNT_IF_EQUAL(status, 'OPEN'), typed by the enum's return type.
                        String[] fields = field.getName().split("=|(<>)");
                        o = this.getCriteriaBuilder().function(field.getFunction().name(), field.getFunction().getReturnType(), (Expression) o, this.getCriteriaBuilder().literal(fields[1]));
                        break;
                    case COUNT_IF_NOT_NULL:
                    case COUNT_IF_NULL:
                        o = this.getCriteriaBuilder().function(field.getFunction().name(), field.getFunction().getReturnType(), (Expression) o);
                        break;
                    case ABS_SUM:
                        o = this.getCriteriaBuilder().abs(this.getCriteriaBuilder().sum((Expression) o));
                        break;
                    case COUNT_VS_COUNT_DISTINCT:
                        // Adding 0f turns each count into a floating expression so the quotient
                        // keeps its fraction, e.g. 10 rows over 4 distinct gives 2.5.
                        Expression countExp = this.getCriteriaBuilder().sum(this.getCriteriaBuilder().count((Expression) o), 0f);
                        Expression countDistinctExp = this.getCriteriaBuilder().sum(this.getCriteriaBuilder().countDistinct((Expression) o), 0f);
                        o = this.getCriteriaBuilder().quot(countExp, countDistinctExp);
                        break;
                    case SUM_GROUP_DISTINCT:
                        String[] distinctField = field.getName().split("\\|");
                        Object distinctKey = o;
                        // Without a "|key" part the distinct key is the value field itself.
                        if (distinctField.length == 2) {
                            distinctKey = this.fieldToPath(distinctField[1]);
                        }
                        Expression<Double> avgExp = this.getCriteriaBuilder().avg((Expression) o);
                        Expression<Long> countDistExp = this.getCriteriaBuilder().countDistinct((Expression) distinctKey);
                        // Average times distinct key count; rows 50, 50, 30, 30 on two keys give
                        // 40 × 2 = 80, which equals the per-key sum only when keys repeat equally
                        // often.
                        Expression<?> prodExp = this.getCriteriaBuilder().prod(avgExp, countDistExp);
                        // CAST_PRESISION and CLEAN_PRESISION are called as database functions by
                        // those exact names, each typed as String.
                        Expression<?> castExp = this.getCriteriaBuilder().function("CAST_PRESISION", String.class, prodExp);
                        o = this.getCriteriaBuilder().function("CLEAN_PRESISION", String.class, castExp);
                        break;
                    case DECIMAL_SUM_GROUP_DISTINCT:
                        distinctField = field.getName().split("\\|");
                        distinctKey = o;
                        if (distinctField.length == 2) {
                            distinctKey = this.fieldToPath(distinctField[1]);
                        }
                        avgExp = this.getCriteriaBuilder().avg((Expression) o);
                        countDistExp = this.getCriteriaBuilder().countDistinct((Expression) distinctKey);
                        prodExp = this.getCriteriaBuilder().prod(avgExp, countDistExp);
                        // Same as the previous case but without the CLEAN_PRESISION step.
                        o = this.getCriteriaBuilder().function("CAST_PRESISION", String.class, prodExp);
                        break;
                    default:
                        // The enum name becomes the database function name, e.g. DATE gives
                        // DATE(field); MONTH, WEEK and DAYOFYEAR also arrive here.
                        o = this.getCriteriaBuilder().function(field.getFunction().name(), field.getFunction().getReturnType(), (Expression) o);
                        break;

                }
            }
            if (field.getJoinCondition() != null) {
                Expression joinOn = this.getFilterExpression(field.getJoinCondition());
                // The join is found by dropping the last segment of the condition's field, e.g.
                // "items.status" attaches the ON predicate to the cached "items" join; resolving
                // the condition field above puts that prefix in the cache.
                String[] lastJoin = field.getJoinCondition().getField().getName().split("\\.");
                String joinPathString = StringUtils.join(Arrays.copyOfRange(lastJoin, 0, lastJoin.length - 1), ".");
                ((Join) this.preperedPathes.get(joinPathString)).on(joinOn);
            }
        }
        return (Expression) o;
    }

    /**
     * Walks the dotted name one segment at a time, caching each prefix. Without collections,
     * segments are navigated with get(). Once a collection segment appears, the parents leading to
     * it and the collection itself become explicit joins, and every non-basic singular segment
     * after it is joined too, until a basic attribute ends join mode.
     */
    public Path fieldToPath(String name) {
        // A full name seen before returns the same Path, so later references share joins.
        if (this.preperedPathes.containsKey(name)) return this.preperedPathes.get(name);

        Object from = this.from;
        AbstractFromImpl joinRoot = (AbstractFromImpl) this.from;
        String[] fields = name.split("\\.");

        boolean joinRequired = false;
        String fieldWalker = null;
        for (String f : fields) {
            if (fieldWalker == null) {
                fieldWalker = f;
            } else {
                fieldWalker = fieldWalker + "." + f;
            }
            // A cached prefix is reused and its segment is not navigated again.
            if (this.preperedPathes.containsKey(fieldWalker)) {
                from = this.preperedPathes.get(fieldWalker);
                continue;
            }
            from = ((Path) from).get(f);
            if (from instanceof PluralAttributePath) {
                //this attribute is join class
                joinRequired = true;
                PluralAttributePath pluralAttributePath = (PluralAttributePath) from;
                PluralAttribute pluralAttr = pluralAttributePath.getAttribute();
                List<Path> parents = new LinkedList<>();

                Object o = from;
                // Climbs parent paths until the parent's type is the entity class, collecting the
                // paths between the root and the collection.
                while (((Path) o).getParentPath().getJavaType() != this.getEntityClazz()) {
                    parents.add(((Path) o).getParentPath());
                    o = ((Path) o).getParentPath();
                }
                // Reversed to root-first order so each join chains from the one before it.
                Collections.reverse(parents);
                for (Path p : parents) {
                    if (joins.containsKey(p.getJavaType())) {
                        joinRoot = (AbstractFromImpl) this.joins.get(p.getJavaType());
                    } else {
                        if (p.isCompoundSelection()) {
                            joinRoot = (AbstractFromImpl) joinRoot.join(((SingularAttributePath) p).getAttribute(), JoinType.LEFT);
                        } else {
                            joinRoot = (AbstractFromImpl) joinRoot.join(((SingularAttributePath) p).getAttribute(), JoinType.INNER);
                        }
                        this.joins.put(p.getJavaType(), (Join) joinRoot);
                    }
                }

                // The collection attribute is cast to ListAttribute and left-joined, so rows
                // without elements are kept.
                from = joinRoot.join((ListAttribute) pluralAttr, JoinType.LEFT);
                this.joins.put(pluralAttr.getJavaType(), (Join) from);
                joinRoot = (AbstractFromImpl) from;
            } else if (joinRequired) {
                // test for basic type or if this attribute is nonbasic type
                if (((SingularAttributePath) from).getAttribute().getType() instanceof BasicType) {
                    joinRequired = false;
                } else {
                    // Left join when the parent is a list join, otherwise inner join.
                    if (((Path) from).getParentPath() != null && ((Path) from).getParentPath() instanceof ListAttributeJoin) {
                        from = joinRoot.join(((SingularAttributePath) from).getAttribute(), JoinType.LEFT);
                    } else {
                        from = joinRoot.join(((SingularAttributePath) from).getAttribute(), JoinType.INNER);
                    }
                    this.joins.put(((Path) from).getJavaType(), (Join) from);
                    joinRoot = (AbstractFromImpl) from;
                }
            }

            // Cached under the full prefix so later names, and join conditions, find it.
            this.preperedPathes.put(fieldWalker, (Path) from);
        }
        return (Path) from;
    }

    public void between(String dateFilterBy, LocalDate start, LocalDate end) {
        Expression exp = this.fieldToPath(dateFilterBy);
        // LocalDate fields compare the dates directly.
        if (exp.getJavaType() == LocalDate.class) {
            this.filters.add(this.getCriteriaBuilder().between(exp.as(exp.getJavaType()), start, end));
        } else {
            // Other types are widened to whole days, e.g. equal start and end cover that day from
            // 00:00:00 to 23:59:59.
            LocalDateTime startTime = new LocalDateTime(start.getYear(), start.getMonthOfYear(), start.getDayOfMonth(), 0, 0, 0);
            LocalDateTime endTime = new LocalDateTime(end.getYear(), end.getMonthOfYear(), end.getDayOfMonth(), 23, 59, 59);
            this.filters.add(this.getCriteriaBuilder().between(exp.as(exp.getJavaType()), startTime, endTime));
        }
    }

    public void between(String dateFilterBy, LocalDate start, LocalDate end, boolean coalesce) {
        if (!coalesce) {
            this.between(dateFilterBy, start, end);
            return;
        }
        // Comma-separated fields; the first non-null one is compared, always against whole-day
        // LocalDateTime bounds.
        String[] fields = dateFilterBy.split(",");
        CriteriaBuilder.Coalesce<String> coalesceList = this.criteriaBuilder.coalesce();
        for (String field : fields) {
            Expression exp = this.fieldToPath(field);
            coalesceList.value(exp);
        }
        LocalDateTime startTime = new LocalDateTime(start.getYear(), start.getMonthOfYear(), start.getDayOfMonth(), 0, 0, 0);
        LocalDateTime endTime = new LocalDateTime(end.getYear(), end.getMonthOfYear(), end.getDayOfMonth(), 23, 59, 59);
        this.filters.add(this.getCriteriaBuilder().between(coalesceList.as(LocalDateTime.class), startTime, endTime));
    }

    public static SelectField getSelectField(Function function, String name) {
        SelectField field = getSelectField(name);
        field.setFunction(function);
        return field;
    }

    public static SelectField getSelectField(String name) {
        SelectField field = new SelectField();
        field.setName(name);
        return field;
    }

    public static Group getGroup(SelectField field) {
        Group group = new Group();
        group.setField(field);
        return group;
    }

    public static Filter getFilter(SelectField field, Operation operation, String value) {
        Filter filter = new Filter();
        filter.setField(field);
        filter.setOperation(operation);
        filter.setValue(value);
        return filter;
    }

    public static Filter getFilter(SelectField field, Operation operation, List values) {
        Filter filter = new Filter();
        filter.setField(field);
        filter.setOperation(operation);
        filter.setValues(values);
        return filter;
    }

    public static OrderBy getOrderBy(SelectField field, Direction direction) {
        OrderBy order = new OrderBy();
        order.setField(field);
        // A null direction falls back to ascending.
        order.setDirection(direction != null ? direction : Direction.ASC);
        return order;
    }
}
