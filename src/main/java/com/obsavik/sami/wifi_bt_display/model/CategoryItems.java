/*
 * Holds one order line that Gson maps to and from JSON, with each field bound to the key named in
 * its SerializedName annotation, such as text for m_name. components holds further CategoryItems,
 * so a line can nest sub-items.
 */
package com.obsavik.sami.wifi_bt_display.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CategoryItems {

    @SerializedName(value = "id")
    public int id;

    @SerializedName(value = "text")
    public String m_name;

    @SerializedName(value = "qty")
    public float m_qty;

    @SerializedName(value = "price")
    public float m_price;

    @SerializedName(value = "discount_type")
    public int m_discount_type;

    @SerializedName(value = "discount_amount")
    public float m_discount_amount;

    @SerializedName(value = "discount_percent")
    public float m_discount_percent;

    @SerializedName(value = "vat_percent")
    public float m_vat_percent;

    @SerializedName(value = "seller_name")
    public String m_sellername;

    @SerializedName(value = "components")
    public ArrayList<CategoryItems> m_components;


    /**
     * Assigns every field exactly as given. The components list is stored by reference, not
     * copied.
     */
    public CategoryItems(int id, String m_name, float m_qty, float m_price, int m_discount_type, float m_discount_amount, float m_discount_percent, float m_vat_percent, String m_sellername, ArrayList<CategoryItems> m_components) {
        this.id = id;
        this.m_name = m_name;
        this.m_qty = m_qty;
        this.m_price = m_price;
        this.m_discount_type = m_discount_type;
        this.m_discount_amount = m_discount_amount;
        this.m_discount_percent = m_discount_percent;
        this.m_vat_percent = m_vat_percent;
        this.m_sellername = m_sellername;
        this.m_components = m_components;
    }
}
