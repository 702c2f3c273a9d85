/*
 * Carries one point-of-sale message: an action code taken from the ACTION_ constants, plus
 * optional fields for shop, salesperson, order lines, customer, bonus, contact details, rating,
 * file path, update status, advertising URL and shipping price. The constructor is private, so
 * instances come from the nested Builder, whose with-methods each set one field on the same
 * instance and return the builder for chaining. Any field that is not set keeps its Java default
 * of null, zero or false.
 */
package com.obsavik.sami.wifi_bt_display.connection.protocol;

import com.obsavik.sami.wifi_bt_display.model.CategoryItems;

import java.util.List;

public class PosMessage {
    /**
     * These codes are the only values stored in action. The numbering skips 4.
     */
    public static final int ACTION_RESET = 0;
    public static final int ACTION_INFO = 1;
    public static final int ACTION_ORDER = 2;
    public static final int ACTION_CUSTOMER = 3;
    public static final int ACTION_PAYMENT = 5;
    public static final int ACTION_CONFIG = 6;
    public static final int ACTION_RATING = 7;
    public static final int ACTION_UPDATE = 8;
    public static final int ACTION_INSTALL = 9;
    private String shop_name;
    private String salesperson;
    /**
     * shippingPrice is public, so it can be changed after build, unlike the other fields, which
     * only the Builder writes.
     */
    public float shippingPrice;
    private List<CategoryItems> lines;
    private String customer;
    private double bonus;
    private String email;
    private String phone;
    private String appVersion;
    private String filePath;
    private boolean updateStarted;
    private int rating;
    private boolean useRatingOrder;
    private String advertisingUrl;

    private boolean showVideoAd = false;

    /**
     * action is final and set only in the constructor, so a message keeps the action its Builder
     * was created with.
     */
    private final int action;

    private PosMessage(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }

    public String getShopName() {
        return shop_name;
    }

    public String getSalesPerson() {
        return salesperson;
    }

    public List<CategoryItems> getLines() {
        return lines;
    }

    public double getBonus() {
        return bonus;
    }

    public String getCustomer() {
        return customer;
    }

    /**
     * Returns the useRatingOrder flag set through withRatingConfig.
     */
    public boolean useRating() {
        return useRatingOrder;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isUpdateStarted() {
        return updateStarted;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public int getRating() {
        return rating;
    }

    public String getAdvertisingUrl() {
        return advertisingUrl;
    }

    public boolean isShowingVideoAd() {
        return showVideoAd;
    }

    public float getShippingPrice() {
        return shippingPrice;
    }

    /**
     * The Builder creates its PosMessage at construction and mutates that same object. build
     * returns it without copying, so repeated build calls return the same instance, and a
     * with-method called after build changes the message that was already returned.
     */
    public static class Builder {
        private PosMessage message;

        public Builder(int action) {
            message = new PosMessage(action);

            // Every message starts with appVersion "1.1", and no builder method changes it.
            message.appVersion = "1.1";
        }

        public PosMessage build() {
            return message;
        }

        /**
         * Sets both contact fields together, so passing null for one of them sets that field to
         * null.
         */
        public Builder withEmailAndPhone(String email, String phone) {
            message.email = email;
            message.phone = phone;
            return this;
        }

        public Builder withRating(int rating) {
            message.rating = rating;
            return this;
        }

        public Builder withFile(String filePath) {
            message.filePath = filePath;
            return this;
        }

        public Builder withCustomer(String customer) {
            message.customer = customer;
            return this;
        }

        public Builder withBonus(double bonus) {
            message.bonus = bonus;
            return this;
        }

        public Builder withUpdateStatus(boolean updateStarted) {
            message.updateStarted = updateStarted;
            return this;
        }

        public Builder withShopName(String shopName) {
            message.shop_name = shopName;
            return this;
        }

        public Builder withSalesPerson(String salesPerson) {
            message.salesperson = salesPerson;
            return this;
        }

        public Builder withRatingConfig(boolean useRatingOrder) {
            message.useRatingOrder = useRatingOrder;
            return this;
        }

        /**
         * Stores the caller's list reference itself, so later changes to that list show through
         * getLines.
         */
        public Builder withOrderItems(List<CategoryItems> lines) {
            message.lines = lines;
            return this;
        }

        public Builder withAdvertisingUrl(String advertisingUrl) {
            message.advertisingUrl = advertisingUrl;
            return this;
        }

        public Builder withShippingPrice(float shippingPrice) {
            message.shippingPrice = shippingPrice;
            return this;
        }
    }
}
