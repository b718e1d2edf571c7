/*
 * A JPA entity for an author with a generated long id and a name. @Crud lets the CRUD registry
 * serve it, and Book refers to it.
 */
package com.ro.example;

import com.ro.lib.data.BaseEntity;
import com.ro.lib.data.crud.Crud;
import com.ro.lib.data.crud.CrudField;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Crud
public class Author extends BaseEntity {

    @Id
    @GeneratedValue(generator = "nextId")
    @GenericGenerator(name = "nextId", strategy = "com.ro.lib.data.NextIdGenerator")
    private long id;

    /**
     * The only CRUD field, given the text Name.
     */
    @Column
    @CrudField("Name")
    private String name;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
