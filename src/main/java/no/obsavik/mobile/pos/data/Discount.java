package no.obsavik.mobile.pos.data;

/**
 * Discount rules for order lines.
 */
public final class Discount {

    private Discount() {
    }

    /**
     * The part that {@code percent} takes off {@code amount}: amount × percent / 100.
     */
    public static Decimal calculateAmount(Decimal amount, Decimal percent) {
        return new Decimal(amount.value.multiply(percent.value).movePointLeft(2));
    }
}
