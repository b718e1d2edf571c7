/*
 * Sample JPA entity for a customer with an enum status, a VIP flag, a referrer of the same type
 * and the purchases that point back at it. Its fields carry CRUD labels, order and validation, and
 * Lombok generates its accessors.
 */
package com.ro.lib.data.sample;

import com.ro.lib.data.BaseEntity;
import com.ro.lib.data.crud.Crud;
import com.ro.lib.data.crud.CrudField;
import com.ro.lib.data.crud.CrudFieldValidation;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.GenericGenerator;
import org.joda.time.LocalTime;

@Getter
@Setter
@Entity
@Crud(delete = false)
public class Customer extends BaseEntity {

    public enum Status { NEW, GOLD }

    @Id
    @GeneratedValue(generator = "nextId")
    @GenericGenerator(name = "nextId", strategy = "com.ro.lib.data.NextIdGenerator")
    private long id;

    @Column
    @CrudField(value = "Name", order = 1)
    @CrudFieldValidation(isRequired = true, regex = "[A-Z].*")
    private String name;

    @Column
    @CrudField(value = "Status", list = false, order = 2)
    private Status status;

    @Column
    @CrudField(value = "VIP", view = false, order = 3)
    private boolean vip;

    @Column
    @CrudField(value = "Visits", edit = false)
    private int visits;

    @CrudField(value = "Opens at", type = CrudField.FieldsType.TIME_PICKER)
    private LocalTime opensAt;

    @ManyToOne
    @CrudField(value = "Referrer")
    private Customer referrer;

    /**
     * mappedBy makes Purchase.customer hold the foreign key, so this list is the inverse side.
     */
    @OneToMany(mappedBy = "customer")
    private List<Purchase> purchases;

    public String getEntityTitle() {
        return "Customer " + name;
    }

    public String statusDisplay() {
        // A missing status shows as "-", otherwise the lower-case name, so GOLD gives "gold".
        return status == null ? "-" : status.name().toLowerCase();
    }
}
