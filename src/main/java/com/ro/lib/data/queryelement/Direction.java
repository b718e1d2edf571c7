/*
 * Sort directions, with each one in both upper and lower case.
 */
package com.ro.lib.data.queryelement;

public enum Direction {
    /**
     * Name-based lookups match "ASC" or "asc" but not "Asc".
     */
    ASC, DESC, asc, desc
}
