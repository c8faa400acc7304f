/*
 * Maps animation progress to output by straight-line interpolation between evenly spaced values in
 * a table that a subclass supplies.
 */
package app.fennera.support;

import android.view.animation.Interpolator;

abstract class LookupInterpolator implements Interpolator {
    private final float[] table;
    private final float step;

    protected LookupInterpolator(float[] table) {
        this.table = table;
        this.step = 1.0F / (table.length - 1);
    }

    @Override
    public float getInterpolation(float input) {
        if (input >= 1.0F) {
            return 1.0F;
        } else if (input <= 0.0F) {
            return 0.0F;
        } else {
            // The min caps the index one below the last entry, so index+1 stays in range. For
            // example, with 5 entries the step is 0.25. An input of 0.6 gives index 2, and the
            // result is t[2] plus 0.4 times (t[3] minus t[2]).
            int segmentIndex = Math.min((int) ((this.table.length - 1) * input), this.table.length - 2);
            float segmentValue = this.table[segmentIndex];
            return segmentValue + (((input - (this.step * segmentIndex)) / this.step) * (this.table[segmentIndex + 1] - segmentValue));
        }
    }
}
