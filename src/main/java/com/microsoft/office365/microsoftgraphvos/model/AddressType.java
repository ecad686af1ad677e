package com.microsoft.office365.microsoftgraphvos.model;

/**
 * Kind of a contact's postal address, from the local address type: "0" Business, "1" Home, else
 * Other.
 */
public enum AddressType {
    Business, Home, Other
}
