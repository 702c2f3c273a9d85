package no.obsavik.mobile.pos.data;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Immutable money amount. Arithmetic is exact; toString shows two decimals, rounded half up.
 */
public final class Decimal {

    public static final Decimal ZERO = new Decimal(BigDecimal.ZERO);

    final BigDecimal value;

    Decimal(BigDecimal value) {
        this.value = value;
    }

    /**
     * Takes the float's decimal form, so 0.1f is 0.1 and not 0.100000001.
     */
    public static Decimal valueOf(float value) {
        return new Decimal(new BigDecimal(Float.toString(value)));
    }

    public Decimal add(Decimal other) {
        return new Decimal(value.add(other.value));
    }

    public Decimal subtract(Decimal other) {
        return new Decimal(value.subtract(other.value));
    }

    public Decimal multiply(Decimal other) {
        return new Decimal(value.multiply(other.value));
    }

    public Decimal abs() {
        return new Decimal(value.abs());
    }

    public boolean isZero() {
        return value.signum() == 0;
    }

    @Override
    public String toString() {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
