/*
 * Minimal sample entity keyed by a string code that has no generator, so the code must be set
 * before persisting.
 */
package com.ro.lib.data.sample;

import com.ro.lib.data.crud.Crud;
import com.ro.lib.data.crud.CrudField;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Crud
public class Tag {

    @Id
    private String code;

    @Column
    @CrudField("Label")
    private String label;
}
