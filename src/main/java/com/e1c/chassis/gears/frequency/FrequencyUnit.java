/*
 * Converts frequency values between hertz, kilohertz, megahertz, gigahertz and terahertz, with
 * each constant supplying its own method bodies. Each toX method takes a value in the constant's
 * own unit and scales it by a power of 1000 into unit X, multiplying when X is smaller and
 * dividing when X is larger. convert reverses the roles: the receiver is the target unit and the
 * argument is the source. It delegates to the source's matching toX method. toString returns the
 * upper-case unit name, which matches the constant name.
 */
package com.e1c.chassis.gears.frequency;

/**
 * Unit of measure for frequencies, ranging from hertz to terahertz.
 */
public enum FrequencyUnit {

    /**
     * For HZ every conversion divides, e.g. HZ.toKHz(2500) gives 2.5 and HZ.toGHz(2.8E9) gives
     * 2.8.
     */
    HZ {
        @Override
        public double toHz(double value) {
            return value;
        }
        @Override
        public double toKHz(double value) {
            return value / 1000;
        }
        @Override
        public double toMHz(double value) {
            return value / 1E06;
        }
        @Override
        public double toGHz(double value) {
            return value / 1E09;
        }
        @Override
        public double toTHz(double value) {
            return value / 1E12;
        }
        @Override
        public String toString() {
            return "HZ";
        }

        // HZ is the target here: HZ.convert(2.5, GHZ) calls GHZ.toHz(2.5) and returns 2.5E9.
        @Override
        public double convert(double value, FrequencyUnit unit) {
            return unit.toHz(value);
        }
    },

    /**
     * KHZ.toMHz(1500) gives 1.5 and KHZ.toHz(1.5) gives 1500.
     */
    KHZ {
        @Override
        public double toHz(double value) {
            return value * 1000;
        }
        @Override
        public double toKHz(double value) {
            return value;
        }
        @Override
        public double toMHz(double value) {
            return value / 1000;
        }
        @Override
        public double toGHz(double value) {
            return value / 1E06;
        }
        @Override
        public double toTHz(double value) {
            return value / 1E09;
        }
        @Override
        public String toString() {
            return "KHZ";
        }

        @Override
        public double convert(double value, FrequencyUnit unit) {
            return unit.toKHz(value);
        }
    },

    MHZ {
        @Override
        public double toHz(double value) {
            return value * 1E06;
        }
        @Override
        public double toKHz(double value) {
            return value * 1000;
        }
        @Override
        public double toMHz(double value) {
            return value;
        }
        @Override
        public double toGHz(double value) {
            return value / 1000;
        }
        @Override
        public double toTHz(double value) {
            return value / 1E06;
        }
        @Override
        public String toString() {
            return "MHZ";
        }

        // MHZ.convert(3, GHZ) calls GHZ.toMHz(3) and returns 3000.
        @Override
        public double convert(double value, FrequencyUnit unit) {
            return unit.toMHz(value);
        }
    },

    GHZ {
        @Override
        public double toHz(double value) {
            return value * 1E09;
        }
        @Override
        public double toKHz(double value) {
            return value * 1E06;
        }
        @Override
        public double toMHz(double value) {
            return value * 1000;
        }
        @Override
        public double toGHz(double value) {
            return value;
        }
        @Override
        public double toTHz(double value) {
            return value / 1000;
        }
        @Override
        public String toString() {
            return "GHZ";
        }

        @Override
        public double convert(double value, FrequencyUnit unit) {
            return unit.toGHz(value);
        }
    },

    THZ {
        @Override
        public double toHz(double value) {
            return value * 1E12;
        }
        @Override
        public double toKHz(double value) {
            return value * 1E09;
        }
        @Override
        public double toMHz(double value) {
            return value * 1E06;
        }
        @Override
        public double toGHz(double value) {
            return value * 1000;
        }
        @Override
        public double toTHz(double value) {
            return value;
        }
        @Override
        public String toString() {
            return "THZ";
        }

        // THZ.convert(500, GHZ) calls GHZ.toTHz(500) and returns 0.5.
        @Override
        public double convert(double value, FrequencyUnit unit) {
            return unit.toTHz(value);
        }
    };


    /**
     * Each constant overrides all six abstract methods, so adding a unit means adding a toX method
     * here and an override in every constant.
     */
    public abstract double toHz(double value);
    public abstract double toKHz(double value);
    public abstract double toMHz(double value);
    public abstract double toGHz(double value);
    public abstract double toTHz(double value);
    /**
     * The second argument is the unit the value is currently expressed in. Swapping receiver and
     * argument applies the reciprocal factor, e.g. a result 1E6 times too large or too small
     * between KHZ and GHZ.
     */
    public abstract double convert(double value, FrequencyUnit unit);
}
