/*
 * A JPA entity for a book with a title, a page count and a many-to-one link to an Author, all
 * exposed to the CRUD registry through @CrudField. Unlike Author, it does not extend BaseEntity.
 * Its id comes from the same nextId generator setup.
 */
package com.ro.example;

import com.ro.lib.data.crud.Crud;
import com.ro.lib.data.crud.CrudField;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Crud
public class Book {

    @Id
    @GeneratedValue(generator = "nextId")
    @GenericGenerator(name = "nextId", strategy = "com.ro.lib.data.NextIdGenerator")
    private long id;

    /**
     * Only the title sets an order. Pages and Author give none.
     */
    @Column
    @CrudField(value = "Title", order = 1)
    private String title;

    @Column
    @CrudField("Pages")
    private int pages;

    /**
     * Main fills this from a form value that holds the author's id as text, which the provider
     * turns back into an Author.
     */
    @ManyToOne
    @CrudField("Author")
    private Author author;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPages() {
        return pages;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public Author getAuthor() {
        return author;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }
}
