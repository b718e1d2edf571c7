/*
 * Mapped superclass that gives each subclass entity creation and update timestamps, filled by JPA
 * lifecycle callbacks before insert and before update; Lombok generates accessors, equals,
 * hashCode and toString over both fields.
 */
package com.ro.lib.data;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.LocalDateTime;

@EqualsAndHashCode
@ToString
@MappedSuperclass
public class BaseEntity {

    @Setter
    @Getter
    @Column(name = "update_timestamp", columnDefinition = "TIMESTAMP DEFAULT 0")
    protected LocalDateTime updateTimestamp;

    @Setter
    @Getter
    @Column(name = "create_timestamp", columnDefinition = "TIMESTAMP DEFAULT CURRENT_TIMESTAMP")
    protected LocalDateTime createTimestamp;


    @PrePersist
    public void prePersist() {
        // Each field reads the clock separately, so the two values on insert can differ slightly.
        this.createTimestamp = new LocalDateTime(System.currentTimeMillis());
        this.updateTimestamp = new LocalDateTime(System.currentTimeMillis());
    }

    @PreUpdate
    public void preUpdate() {
        // Only the update time changes here; createTimestamp keeps its insert value.
        this.updateTimestamp = new LocalDateTime(System.currentTimeMillis());
    }
}
