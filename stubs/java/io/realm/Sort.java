package io.realm;

/**
 * Stands in for Realm's io.realm.Sort.
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
