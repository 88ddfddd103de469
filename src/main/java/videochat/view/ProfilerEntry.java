/*
 * Keeps a running sum, count and sum of squared deviations for a stream of numbers, so that mean,
 * variance and standard deviation can be read at any time without storing the values. add updates
 * all three under the instance lock. The getters derive the mean as sum divided by count and the
 * variance as varianceN divided by count, and both are 0 while the count is 0. clear, incCount and
 * setValues overwrite the counters directly, and shallowCopy copies every field except dirty into
 * a new entry.
 */
package videochat.view;

import java.text.DecimalFormat;

// For numbers which may be summed up
public class ProfilerEntry {
    
    public static final int MAX_LAST_NUMBERS = 10;
    
    /**
     * Sum of squared deviations from the running mean; dividing it by nrAdds gives the population
     * variance.
     */
    public double varianceN = 0;
    public long nrAdds = 0;
    /**
     * Stays a Long while only Integer, Long, Short or Byte values are added. The first other
     * Number turns it into a Double, and later adds then stay double.
     */
    public Number sum = 0L;
    private String name;
    public transient boolean dirty;

    public ProfilerEntry shallowCopy() {
        try {
            ProfilerEntry copy = new ProfilerEntry();
            copy.varianceN = this.varianceN;
            copy.nrAdds = this.nrAdds;
            copy.sum = this.sum;
            copy.name = this.name;
            return copy;
        } catch(ProfilerEntryException ee) {
        }
        return null;
    }
    
    public synchronized void add(Number number) {
        // The mean is taken before and after the sum changes because the variance update needs
        // both. For example, with 2 already added, adding 4 gives a previous mean of 2, a new mean
        // of 3, and varianceN of 0+(4-2)*(4-3)=2, which is a variance of 1.
        double lastMean = getMean();

        if(sum instanceof Long && (
            number instanceof Integer ||
            number instanceof Long ||
            number instanceof Short ||
            number instanceof Byte)
        ) sum = sum.longValue() + number.longValue();
        else sum = sum.doubleValue() + number.doubleValue();
        nrAdds ++;
        double newMean = getMean();

        varianceN = addVarianceNIncremental(varianceN, number.doubleValue(), lastMean, newMean);
    }
    // Welford-style running update of the sum of squared deviations
    private static double addVarianceNIncremental(double varianceN, double value, double lastMean, double newMean) {
        try {
            // Uses the previous mean and the new mean in one product, so the squares are never
            // recomputed over all values.
            return ( varianceN + (value - lastMean) * (value - newMean) );
        } catch(ProfilerEntryException ee) {
        }
        return 0;
    }

    public long getCount() {
        return nrAdds;
    }
    public double getMean() {
        try {
            // Guards against dividing by zero on an empty entry.
            if(nrAdds == 0) {
                return 0;
            }
            return sum.doubleValue() / nrAdds;
        } catch(ProfilerEntryException ee) {
        }
        return 0;
    }
    public Number getSum() {
        return sum;
    }
    public double getVariance() {
        try {
            if(nrAdds == 0) return 0;
            return varianceN / nrAdds;
        } catch(ProfilerEntryException ee) {
        }
        return 0;
    }
    public double getStdDev() {
        try {
            return Math.sqrt(getVariance());
        } catch(ProfilerEntryException ee) {
        }
        return 0;
    }
    @Override
    public String toString() {
        try {
            // Prints at most two decimals, e.g. sum 6 over 2 adds with varianceN 2 gives "6 EV3±1
            // NR2".
            DecimalFormat decimalFormat = new DecimalFormat("0.##");
            return
                decimalFormat.format(sum) + " EV" +
                decimalFormat.format(getMean()) + "±" +
                decimalFormat.format(getStdDev()) +
                " NR" + nrAdds;
        } catch(ProfilerEntryException ee) {
        }
        return null;
    }

    public synchronized void clear() {
        try {
            sum = 0L;
            varianceN = 0;
            nrAdds = 0;
            return;
        } catch(ProfilerEntryException ee) {
        }
    }
    public synchronized void incCount() {
        try {
            // Raises only the count, so later means and variances divide by the larger number.
            nrAdds++;
            return;
        } catch(ProfilerEntryException ee) {
        }
    }
    public synchronized void setValues(Number sum, long count) {
        try {
            // Sets sum and count as given while varianceN keeps its previous value.
            this.sum = sum;
            this.nrAdds = count;
            return;
        } catch(ProfilerEntryException ee) {
        }
    }

}
