package com.garvalio.entry;

import android.content.Context;

import com.garvalio.ResourceIds;

/**
 * Kind of a connection rule of a field, stored by name as "type" in the link JSON, so the names
 * must never change. Search types find the record of the other form that the field's value
 * links to; list types let the user pick it from a list.
 */
public enum ConnectionType {
    PUT_VALUE(ResourceIds.CL_PUT_VALUE, ResourceIds.CL_PUT_VALUE_s, false, false),
    ADD_TO(ResourceIds.ADD_TO, ResourceIds.ADD_TO_s, false, false),
    SUBTRACT_FROM(ResourceIds.SUBTRACT_FROM, ResourceIds.SUBTRACT_FROM_s, false, false),
    GET_VALUE(ResourceIds.GET_VALUE, ResourceIds.GET_VALUE_s, false, false),
    PICK_LIST(ResourceIds.PICK_LIST, ResourceIds.PICK_LIST_s, false, true),
    SEARCH_ONLY(ResourceIds.SEARCH_ONLY, ResourceIds.SEARCH_ONLY_s, true, false),
    SEARCH_LIST(ResourceIds.SEARCH_LIST, ResourceIds.SEARCH_LIST_s, true, true),
    SEARCH_LIST_ONCE(ResourceIds.SEARCH_LIST_ONCE, ResourceIds.SEARCH_LIST_ONCE_s, true, true),
    SEARCH_LIST_ANY(ResourceIds.SEARCH_LIST_ANY, ResourceIds.SEARCH_LIST_ANY_s, true, true),
    SEARCH_CREATE(ResourceIds.SEARCH_CREATE, ResourceIds.SEARCH_CREATE_s, true, false);

    private final int labelRes;
    private final int shortRes;
    /** Finds the linked record from the field's value. */
    private final boolean search;
    /** Offers a list of the other form's records. */
    private final boolean list;

    ConnectionType(int labelRes, int shortRes, boolean search, boolean list) {
        this.labelRes = labelRes;
        this.shortRes = shortRes;
        this.search = search;
        this.list = list;
    }

    /** Like valueOf, but null, empty or unknown names give def. */
    public static ConnectionType fromString(String name, ConnectionType def) {
        if (name != null) {
            for (ConnectionType type : values()) {
                if (type.name().equals(name))
                    return type;
            }
        }
        return def;
    }

    public static ConnectionType fromName(String name, ConnectionType def) {
        return fromString(name, def);
    }

    public String getDisplayName(Context context) {
        return context.getString(labelRes);
    }

    public String describe(Context context) {
        return context.getString(shortRes);
    }

    /** Searched again whenever the field's value changes. SEARCH_CREATE searches on UI updates. */
    public boolean isEnabled() {
        return search && this != SEARCH_CREATE;
    }

    public boolean needsListener() {
        return this == SEARCH_CREATE;
    }

    public boolean needsRemoteId() {
        return search;
    }

    public boolean isSearchable() {
        return search || list;
    }

    public boolean allowsLookup() {
        return list;
    }

    public boolean hasFilter() {
        return list;
    }

    public boolean hasLayoutGuid() {
        return list;
    }

    public boolean hasLayout() {
        return list;
    }

    public boolean hasFormReference() {
        return true;
    }

    /**
     * The lookup types (search and list): a record picked in the lookup fills the field, and they
     * take no part in choosing the best link.
     */
    public boolean isIgnored() {
        return search || list;
    }

    public int getPriority() {
        return search ? 10 : 0;
    }

    /** The field takes the value of the linked record. */
    public boolean isUpdatable() {
        return search || this == GET_VALUE;
    }

    /** Without a linked record the field is cleared. */
    public boolean clearsTarget() {
        return this == GET_VALUE;
    }

    public boolean isSingleValue() {
        return search || list || this == GET_VALUE;
    }

    /** A value must match a record of the other form. */
    public boolean isRequired() {
        return this == SEARCH_ONLY || this == SEARCH_LIST || this == SEARCH_LIST_ONCE;
    }

    public boolean forbidsEdit() {
        return this == SEARCH_LIST_ONCE;
    }

    public boolean forbidsAdd() {
        return isRequired();
    }
}
