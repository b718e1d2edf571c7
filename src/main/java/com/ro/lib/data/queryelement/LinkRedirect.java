/*
 * Tells whether a link opens as a page or a popup.
 */
package com.ro.lib.data.queryelement;

public enum LinkRedirect {
    Page, Popup
}
