/*
 * Holds one cart line as four strings fixed at construction. It implements Serializable so it can
 * be written with Java serialization, and the getters only hand the stored values back.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/** One item of an order: its id, its type ("books", "packages", ...), its JSON and its sub-total. */
public class ShoppingCartOrderEntity implements Serializable {

    private final String itemId;
    private final String itemType;
    private final String itemJsonObject;
    private final String subTotal;

    /**
     * No value is checked or parsed, and the sub-total stays text as given.
     */
    public ShoppingCartOrderEntity(String itemId, String itemType, String itemJsonObject, String subTotal) {
        this.itemId = itemId;
        this.itemType = itemType;
        this.itemJsonObject = itemJsonObject;
        this.subTotal = subTotal;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemType() {
        return itemType;
    }

    public String getItemJsonObject() {
        return itemJsonObject;
    }

    public String getSubTotal() {
        return subTotal;
    }
}
