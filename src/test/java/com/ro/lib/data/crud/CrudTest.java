/*
 * Exercises CrudProvider and CrudElement on the sample entities. It covers how the registry
 * describes a class and refuses ones it cannot serve, which fields go to list, view and edit, and
 * how editors and select options are chosen. It also covers how instances are listed, viewed,
 * created, updated and deleted from servlet-style form maps. Tests also pin failure paths: an
 * unconvertible value, a reference that cannot be loaded, a bad sort field, and a failed lookup
 * that must leave no session open. Every test starts on the empty tables DbTest leaves.
 */
package com.ro.lib.data.crud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ro.lib.data.DbTest;
import com.ro.lib.data.sample.Customer;
import com.ro.lib.data.sample.Purchase;
import com.ro.lib.data.sample.Tag;
import com.ro.lib.util.ReserveOutException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.Id;

import org.joda.time.LocalTime;
import org.junit.Test;
import org.springframework.core.convert.ConversionFailedException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

public class CrudTest extends DbTest {

    static class Plain {
    }

    @Crud
    static class TwoIds {
        @Id
        long first;
        @Id
        long second;
    }

    /**
     * The id is a boxed Long rather than a primitive, which the registry is also expected to
     * refuse.
     */
    @Crud
    static class BoxedId {
        @Id
        Long id;
    }

    /**
     * Keeps the names in the list's order, so tests can compare positions.
     */
    private static List<String> names(List<CrudElement.CrudElementField> fields) {
        List<String> names = new ArrayList<>();
        for (CrudElement.CrudElementField field : fields) {
            names.add(field.getName());
        }
        return names;
    }

    private CrudElement customers() {
        return crudProvider.getCrudElement(Customer.class);
    }

    @Test
    public void registryDescribesTheCrudClasses() {
        CrudElement customers = crudProvider.getCrudElement("Customer");
        // Lookup by simple name and by class return the very same element.
        assertSame(customers, customers());
        assertTrue(customers.isUpdatable() && customers.isNewable());
        // Customer allows update and create but not delete.
        assertFalse(customers.isDeletable());
        assertEquals("id", customers.getIdField().getName());
        // Only the first three names are compared, so more fields may follow in any order.
        assertEquals(Arrays.asList("name", "status", "vip"), names(customers.getCrudFields()).subList(0, 3));
        assertTrue(customers.getCrudField("name").isRequired());
        assertEquals("[A-Z].*", customers.getCrudField("name").getRegexp());

        // The lower-case name still finds Purchase.
        CrudElement purchases = crudProvider.getCrudElement("purchase");
        assertSame(Purchase.class, purchases.getDomainClass());
        // The message names @Immutable as the reason Purchase cannot be updated.
        assertFalse("@Immutable", purchases.isUpdatable());
    }

    @Test
    public void registryRefusesClassesItCannotServe() {
        for (Class<?> type : Arrays.asList(Plain.class, TwoIds.class, BoxedId.class)) {
            try {
                // Built directly rather than looked up, because these nested classes sit outside
                // the scanned sample package.
                new CrudElement(type, crudProvider);
                fail(type.getName());
            } catch (ReserveOutException e) {
                // The message must name the rejected class.
                assertTrue(e.getMessage(), e.getMessage().contains(type.getName()));
            }
        }
    }

    @Test
    public void fieldListsFollowTheirFlags() {
        CrudElement customers = customers();
        // Each list leaves out the field whose flag excludes it, while the edit list still holds
        // status, vip and referrer.
        assertFalse(names(customers.getListFields()).contains("status"));
        assertFalse(names(customers.getViewFields()).contains("vip"));
        assertFalse(names(customers.getEditFields()).contains("visits"));
        assertTrue(names(customers.getEditFields()).containsAll(Arrays.asList("status", "vip", "referrer")));
    }

    @Test
    public void editorComesFromTheExplicitTypeThenTheJavaType() {
        CrudElement customers = customers();
        // An explicit editor type, as on opensAt, wins. Otherwise the Java type decides: String
        // gives text, an enum or a Customer reference gives select, and boolean gives boolean.
        // visits, which is absent from the edit list, gets none, and Purchase's parent customer
        // gets DEFAULT_PARENT.
        assertEquals("TIME_PICKER", customers.getCrudField("opensAt").getEditor());
        assertEquals("text", customers.getCrudField("name").getEditor());
        assertEquals("select", customers.getCrudField("status").getEditor());
        assertEquals("boolean", customers.getCrudField("vip").getEditor());
        assertEquals("select", customers.getCrudField("referrer").getEditor());
        assertEquals("none", customers.getCrudField("visits").getEditor());
        assertEquals("DEFAULT_PARENT", crudProvider.getCrudElement("purchase").getCrudField("customer").getEditor());
    }

    @Test
    public void listsInstancesWholeAndByPage() {
        customer("Ann", null, false);
        customer("Bob", null, false);
        assertEquals(2, crudProvider.getInstances(customers()).size());
        // PageRequest(1, 1) asks for the second page of size one: one customer on the page and two
        // in total.
        Page<?> page = crudProvider.getInstances(customers(), new PageRequest(1, 1));
        assertEquals(1, page.getContent().size());
        assertEquals(2, page.getTotalElements());
    }

    @Test
    public void aFailedListOrLookupClosesItsEntityManager() {
        // Baseline of open sessions before the two failing calls.
        long open = openSessions();
        // Sorting on an unknown field makes the paged list return null instead of throwing.
        assertNull(crudProvider.getInstances(customers(), new PageRequest(0, 1, Sort.Direction.ASC, "noSuchField")));
        try {
            // "abc" cannot become Customer's id, so the lookup throws ConversionFailedException.
            // The open-session count must then equal the baseline.
            crudProvider.getInstance(customers(), "abc");
            fail("found");
        } catch (ConversionFailedException e) {
            assertEquals(open, openSessions());
        }
    }

    @Test
    public void viewsAnInstanceAndItsFields() throws Exception {
        Customer ann = new Customer();
        ann.setName("Ann");
        ann.setVip(true);
        ann.setStatus(Customer.Status.GOLD);
        ann.setOpensAt(new LocalTime(14, 5));
        ann.setReferrer(customer("Bob", null, false));
        // Bob is stored while Ann is built, so her referrer points at an existing row.
        persist(ann);

        CrudElement customers = customers();
        Object instance = crudProvider.getInstance(customers, String.valueOf(ann.getId()));
        assertEquals("Customer Ann", customers.getInstanceTitle(instance));
        assertEquals(ann.getId(), customers.getInstanceId(instance));
        assertEquals("Ann", customers.getCrudField("name").getInstanceValue(instance));
        // Display values are formatted: true shows Yes, 14:05 shows 02:05 PM, and GOLD shows gold.
        assertEquals("Yes", customers.getCrudField("vip").displayInstanceValue(instance));
        assertEquals("02:05 PM", customers.getCrudField("opensAt").displayInstanceValue(instance));
        assertEquals("gold", customers.getCrudField("status").displayInstanceValue(instance));
        // For a reference field, getInstanceId returns the referenced Customer itself.
        assertEquals("Bob", ((Customer) customers.getCrudField("referrer").getInstanceId(instance)).getName());
    }

    @Test
    public void createsAnInstanceFromFormValues() throws Exception {
        Customer bob = customer("Bob", null, false);
        crudProvider.createNewInstance(customers(),
                form("name", "Ann", "status", "GOLD", "vip", "true", "referrer", String.valueOf(bob.getId())), null);

        // Ids are the largest plus one, so Ann, created right after Bob, gets Bob's id + 1.
        Customer ann = (Customer) crudProvider.getInstance(customers(), String.valueOf(bob.getId() + 1));
        assertEquals("Ann", ann.getName());
        assertEquals(Customer.Status.GOLD, ann.getStatus());
        assertTrue(ann.isVip());
        assertEquals("Bob", ann.getReferrer().getName());
    }

    @Test
    public void aReferenceThatCannotBeLoadedFailsCreate() throws Exception {
        Customer bob = customer("Bob", null, false);
        // Corrupts the stored status so Bob's row cannot be loaded as a Customer.
        jdbc.update("UPDATE Customer SET status = 7");
        try {
            crudProvider.createNewInstance(customers(), form("name", "Ann", "referrer", String.valueOf(bob.getId())),
                    null);
            fail("created");
        } catch (IllegalArgumentException e) {
            // Only Bob's row remains, so the failed create stored nothing.
            assertEquals(1, (int) jdbc.queryForObject("SELECT COUNT(*) FROM Customer", Integer.class));
        }
    }

    @Test
    public void createTakesTheParentAndLeavesABlankPrimitiveAtZero() throws Exception {
        Customer ann = customer("Ann", null, false);
        CrudElement purchases = crudProvider.getCrudElement("purchase");
        // customer and quantity are blank. The parent argument ann supplies the customer, and the
        // blank int stays 0.
        crudProvider.createNewInstance(purchases, form("customer", "", "item", "pen", "price", "2.5", "quantity", ""),
                ann);

        Purchase pen = (Purchase) crudProvider.getInstances(purchases).get(0);
        assertEquals("pen", pen.getItem());
        assertEquals(2.5, pen.getPrice(), 0);
        assertEquals(0, pen.getQuantity());
        assertEquals(ann.getId(), pen.getCustomer().getId());
    }

    @Test
    public void updateChangesOnlySubmittedOrMarkedFields() throws Exception {
        Customer ann = customer("Ann", Customer.Status.GOLD, true);
        String id = String.valueOf(ann.getId());
        // name is submitted and changes. status appears only as the _status marker, which sets it
        // to null. vip is absent and keeps true.
        crudProvider.updateInstance(customers(), id, form("name", "Anna", "_status", ""));

        Customer anna = (Customer) crudProvider.getInstance(customers(), id);
        assertEquals("Anna", anna.getName());
        assertNull(anna.getStatus());
        assertTrue(anna.isVip());
    }

    @Test
    public void updateFindsAnInstanceByAStringId() throws Exception {
        Tag red = new Tag();
        red.setCode("red");
        red.setLabel("Red");
        persist(red);
        CrudElement tags = crudProvider.getCrudElement(Tag.class);
        // Tag's id is its string code, so "red" is used as the id text with no number conversion.
        assertNotNull(crudProvider.updateInstance(tags, "red", form("label", "Crimson")));
        assertEquals("Crimson", ((Tag) crudProvider.getInstance(tags, "red")).getLabel());
    }

    @Test
    public void anUnconvertibleValueFailsCreateAndDeleteAndNullsUpdate() throws Exception {
        try {
            // quantity is an int, so "many" fails conversion and the exception reports int as the
            // target type.
            crudProvider.createNewInstance(crudProvider.getCrudElement("purchase"), form("quantity", "many"), null);
            fail("created");
        } catch (ConversionFailedException e) {
            assertEquals(int.class, e.getTargetType().getType());
        }
        Customer ann = customer("Ann", null, true);
        String id = String.valueOf(ann.getId());
        // On update a failed conversion ("x" for vip) returns null and leaves every field
        // unchanged, including the name.
        assertNull(crudProvider.updateInstance(customers(), id, form("name", "Anna", "vip", "x")));
        assertEquals("Ann", ((Customer) crudProvider.getInstance(customers(), id)).getName());
        try {
            // On delete the conversion failure of "abc" arrives wrapped in ReserveOutException,
            // whose message names ConversionFailedException.
            crudProvider.removeInstance(customers(), "abc");
            fail("deleted");
        } catch (ReserveOutException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ConversionFailedException"));
        }
    }

    @Test
    public void deletesAnInstance() {
        Purchase pen = new Purchase();
        pen.setItem("pen");
        persist(pen);
        CrudElement purchases = crudProvider.getCrudElement("purchase");
        crudProvider.removeInstance(purchases, String.valueOf(pen.getId()));
        // After removal the lookup returns null rather than throwing.
        assertNull(crudProvider.getInstance(purchases, String.valueOf(pen.getId())));
    }

    @Test
    public void selectOptionsAreEnumConstantsOrCrudRows() throws Exception {
        customer("Ann", null, false);
        CrudElement.CrudElementField status = customers().getCrudField("status");
        // An enum field offers its constants, NEW then GOLD, and has no select value property.
        assertEquals(Arrays.<Object>asList(Customer.Status.NEW, Customer.Status.GOLD), status.getSelectOptions());
        assertNull(status.getSelectValue());

        CrudElement.CrudElementField referrer = customers().getCrudField("referrer");
        // A reference field offers the stored customers and uses id as its select value. Its
        // element is the Customer element itself.
        assertEquals("Ann", ((Customer) referrer.getSelectOptions().get(0)).getName());
        assertEquals("id", referrer.getSelectValue());
        assertSame(customers(), referrer.getCrudElement());
    }
}
