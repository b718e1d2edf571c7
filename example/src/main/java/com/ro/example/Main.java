/*
 * Runs the library end to end against the configured database. It prints the server time, creates
 * an Author and then a Book through CrudProvider from servlet-style form maps, and updates the
 * book's pages. It then runs a grouped report with DynamicJdbcDao and deletes the book. Each step
 * reads back what the previous one wrote, so the order matters: the book form needs the author's
 * id, and the report and the delete need the book. Because the schema is recreated on each run,
 * the first instance listed is the one just created.
 */
package com.ro.example;

import com.ro.lib.data.crud.CrudElement;
import com.ro.lib.data.crud.CrudProvider;
import com.ro.lib.data.dao.BasicDao;
import com.ro.lib.data.dao.DynamicJdbcDao;
import com.ro.lib.data.queryelement.Direction;
import com.ro.lib.data.queryelement.Function;
import com.ro.lib.data.queryelement.Operation;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class Main {

    public static void main(String[] args) throws Exception {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleConfig.class);
        System.out.println("Database time: " + new Date(context.getBean(BasicDao.class).getServerTime()));

        CrudProvider crud = context.getBean(CrudProvider.class);
        CrudElement authors = crud.getCrudElement(Author.class);
        CrudElement books = crud.getCrudElement("Book");
        // Form values are String arrays, as a servlet gives them. The null last argument means no
        // parent object is passed.
        crud.createNewInstance(authors, Collections.singletonMap("name", new String[] {"Ursula"}), null);
        // The table starts empty, so index 0 is the author just created.
        Author author = (Author) crud.getInstances(authors).get(0);
        Map<String, String[]> form = new HashMap<>();
        form.put("title", new String[] {"The Dispossessed"});
        form.put("pages", new String[] {"387"});
        // The reference is sent as the author's id in text form.
        form.put("author", new String[] {String.valueOf(author.getId())});
        crud.createNewInstance(books, form, null);
        Book book = (Book) crud.getInstances(books).get(0);
        System.out.println("Created author " + author.getId() + " and book " + book.getId() + ": " + book.getTitle()
                + " by " + book.getAuthor().getName());

        // Only the submitted pages field changes. The title and author keep their values.
        crud.updateInstance(books, String.valueOf(book.getId()), Collections.singletonMap("pages", new String[] {"400"}));
        for (Object instance : crud.getInstances(books)) {
            System.out.println("Book " + books.getInstanceId(instance) + ", pages: "
                    + books.getCrudField("pages").displayInstanceValue(instance));
        }

        // The report sums pages over books with more than 100 pages, grouped and ordered by author
        // name. With the single 400-page book it yields one row.
        DynamicJdbcDao report = new DynamicJdbcDao(context.getBean(EntityManagerFactory.class).createEntityManager());
        report.setEntityClazz(Book.class);
        report.addField("pages", Function.SUM);
        report.addFilter(DynamicJdbcDao.getFilter(DynamicJdbcDao.getSelectField("pages"), Operation.GREATER_THAN, "100"));
        report.addGroup(DynamicJdbcDao.getGroup(DynamicJdbcDao.getSelectField("author.name")));
        report.addOrder(DynamicJdbcDao.getOrderBy(DynamicJdbcDao.getSelectField("author.name"), Direction.ASC));
        for (Object row : report.performSelect(0, 10)) {
            // Each row is cast to Object[] so that its values print one by one.
            System.out.println("Report row: " + Arrays.toString((Object[]) row));
        }
        System.out.println("Report rows found: " + report.performCount());

        // The book was the only one, so the count printed next is 0.
        crud.removeInstance(books, String.valueOf(book.getId()));
        System.out.println("Books left after delete: " + crud.getInstances(books).size());
        context.close();
    }
}
