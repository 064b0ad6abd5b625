/*
 * Kinds of contact entry, with UNKNOWN for any unrecognised type.
 */
package com.garredor.rainbow.gameconnection.model.datatypes;

public enum RB_ContactType {
    TEL,
    CELL,
    EMAIL,
    WEB,
    UNKNOWN
}
