/*
 * Holds the prices of one candle as public, mutable floats, each with a getter and a setter. The
 * constructor stores all seven values and then fills in any missing upper or lower limit from the
 * base, high and low prices. Later setters and clearCandleData do not rerun that step, so limits
 * set or cleared afterward stay as given.
 */
package com.obvatro.component.common;

public final class DCandleChartData {
    public float basePrice;        /** 기준가         */
    public float highestPrice;     /** 상한          */
    public float lowestPrice;      /** 하한          */
    public float openPrice;        /** 시가          */
    public float highPrice;        /** 고가          */
    public float lowPrice;         /** 저가          */
    public float closePrice;       /** 현재가        */

    public DCandleChartData(float basePrice, float highestPrice, float lowestPrice, float openPrice, float highPrice, float lowPrice, float closePrice) {
        this.basePrice = basePrice;
        this.highestPrice = highestPrice;
        this.lowestPrice = lowestPrice;
        this.openPrice = openPrice;
        this.highPrice = highPrice;
        this.lowPrice = lowPrice;
        this.closePrice = closePrice;

        // Runs last because it reads base, high and low, which must already be assigned.
        checkEstPrice();
    }

    /**
     * A zero limit counts as unset, and if either limit is zero both are replaced. The half-width
     * is the largest of 15% of the base, the drop from base to low, and the rise from base to
     * high. For example, base 100, high 110 and low 95 give 15, 5 and 10, so the limits become 115
     * and 85.
     */
    private void checkEstPrice() {
        // 상, 하한가가 비어 있는 경우 기준가와 고가, 저가로 계산해 Set하는 로직.
        if (highestPrice == 0 || lowestPrice == 0) {
            float rangePrice = basePrice * 0.15F;
            float placePrice = basePrice - lowPrice;
            float highGap = highPrice - basePrice;
            if (highGap > placePrice) {
                placePrice = highGap;
            }

            if (rangePrice > placePrice) {
                placePrice = rangePrice;
            }

            highestPrice = basePrice + placePrice;
            lowestPrice = basePrice - placePrice;
        }
    }

    public final float getBasePrice() {
        return basePrice;
    }

    public final float getHighestPrice() {
        return highestPrice;
    }

    public final float getLowestPrice() {
        return lowestPrice;
    }

    public final float getOpenPrice() {
        return openPrice;
    }

    public final float getHighPrice() {
        return highPrice;
    }

    public final float getLowPrice() {
        return lowPrice;
    }

    public final float getClosePrice() {
        return closePrice;
    }

    /**
     * Zeroes the limits too, which is the unset state checkEstPrice looks for, but checkEstPrice
     * is not called again here.
     */
    public final void clearCandleData() {
        this.basePrice = 0f;
        this.highestPrice = 0f;
        this.lowestPrice = 0f;
        this.openPrice = 0f;
        this.highPrice = 0f;
        this.lowPrice = 0f;
        this.closePrice = 0f;
    }

    public final void setBasePrice(float basePrice) {
        this.basePrice = basePrice;
    }

    public final void setHighestPrice(float highestPrice) {
        this.highestPrice = highestPrice;
    }

    public final void setLowestPrice(float lowestPrice) {
        this.lowestPrice = lowestPrice;
    }

    public final void setOpenPrice(float openPrice) {
        this.openPrice = openPrice;
    }

    public final void setHighPrice(float highPrice) {
        this.highPrice = highPrice;
    }

    public final void setLowPrice(float lowPrice) {
        this.lowPrice = lowPrice;
    }

    public final void setClosePrice(float closePrice) {
        this.closePrice = closePrice;
    }
}
