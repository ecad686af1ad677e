package com.sydera.myids.messaging.model;

/**
 * One party of a server thread, as MessageHelper.parseParty splits "prefix:address": the address
 * and the thread type the prefix gives (3 for WhatsApp, else 0).
 */
public class ParsedParty {
    private int type;
    private String address;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
