package com.library.vyom.location.datasource;

/**
 * The kind of one-time location: the last known one, or a fresh fix.
 */
public enum LocationType {
    LAST_KNOWN,
    CURRENT
}
