package com.soldelix.camera.ui.animation;

/**
 * A simple linear scale class that maps a domain onto a range.
 */
public final class LinearScale {

    private final float domainA;
    private final float domainB;
    private final float rangeA;
    private final float rangeB;
    private final float slope;

    /**
     * LinearScale constructor - takes minimum and maximum ranges and sets internal state.
     * @param dMin input minimum
     * @param dMax input maximum
     * @param rMin base minimum
     * @param rMax base maximum
     */
    public LinearScale(float dMin, float dMax, float rMin, float rMax) {
        this.domainA = dMin;
        this.domainB = dMax;
        this.rangeA = rMin;
        this.rangeB = rMax;
        // An empty domain with an empty range gives 0/0 = NaN, which becomes slope 0, so scale()
        // returns rangeA. An empty domain with a non-empty range gives an infinite slope, which is
        // kept.
        float slope = (rangeB - rangeA) / (domainB - domainA);
        this.slope = Float.isNaN(slope) ? 0 : slope;
    }

    /**
     * Clamps the domain value between the two domain bounds, whichever of them is larger.
     *
     * @param domainValue domain value
     * @return clamped domain value
     */
    public float clamp(float domainValue) {
        float clamped;
        // This also handles reversed domains such as 10..0.
        if (domainA > domainB) {
            clamped = Math.max(domainB, Math.min(domainA, domainValue));
        } else {
            clamped = Math.max(domainA, Math.min(domainB, domainValue));
        }
        return clamped;
    }

    /**
     * Linearly maps the domain value into the range.
     * @param domainValue domain value
     * @return the scaled range value
     */
    public float scale(float domainValue) {
        // Values outside the domain extrapolate and are not clamped. For domain 0..10 and range
        // 100..200, scale(5) = 150 and scale(20) = 300.
        return rangeA + (domainValue - domainA) * slope;
    }

    @Override
    public String toString() {
        return "LinearScale{" +
                "mDomainA=" + domainA +
                ", mDomainB=" + domainB +
                ", mRangeA=" + rangeA +
                ", mRangeB=" + rangeB +
                '}';
    }

}
