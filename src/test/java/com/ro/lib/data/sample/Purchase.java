/*
 * Sample JPA entity for one purchase: customer, item, price, quantity, time bought and optional
 * time paid. It is marked Hibernate-immutable, so changes to loaded rows are not written back.
 */
package com.ro.lib.data.sample;

import com.ro.lib.data.crud.Crud;
import com.ro.lib.data.crud.CrudField;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Immutable;
import org.joda.time.LocalDateTime;

@Getter
@Setter
@Entity
@Immutable
@Crud(name = "purchase")
public class Purchase {

    @Id
    @GeneratedValue(generator = "nextId")
    @GenericGenerator(name = "nextId", strategy = "com.ro.lib.data.NextIdGenerator")
    private long id;

    @ManyToOne
    @CrudField(value = "Customer", type = CrudField.FieldsType.DEFAULT_PARENT)
    private Customer customer;

    @Column
    @CrudField("Item")
    private String item;

    /**
     * Stored as a double, so derived amounts come back as doubles, such as 6.0 for 2*3.
     */
    @Column
    @CrudField("Price")
    private double price;

    @Column
    @CrudField("Quantity")
    private int quantity;

    @Column
    @CrudField("Bought")
    private LocalDateTime bought;

    /**
     * Null while unpaid; the tests coalesce it with bought when filtering date ranges.
     */
    @Column
    @CrudField("Paid")
    private LocalDateTime paid;
}
