/*
 * Checks ProfilerEntry's running statistics. add takes whole and fractional samples, and the
 * getters give sum, count, mean, population variance and standard deviation. toString formats
 * them, and clear empties the entry. The default locale is set to US for the formatting check and
 * restored after each test.
 */
package videochat.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.socket.testutils.RandomBlockJUnit4ClassRunner;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(RandomBlockJUnit4ClassRunner.class)
public class ProfilerEntryTest {
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void keepsSumCountMeanVarianceAndDeviation() {
        Locale.setDefault(Locale.US);
        ProfilerEntry entry = new ProfilerEntry();
        entry.add(2);
        entry.add(4);

        assertEquals(6L, entry.getSum());
        assertEquals(2, entry.getCount());
        assertEquals(3.0, entry.getMean(), 1e-9);
        // For 2 and 4 the mean is 3 and the variance is ((2 - 3)² + (4 - 3)²) / 2 = 1, so the
        // divisor is the count, not count - 1.
        assertEquals(1.0, entry.getVariance(), 1e-9);
        assertEquals(1.0, entry.getStdDev(), 1e-9);
        assertEquals("6 EV3±1 NR2", entry.toString());
    }

    @Test
    public void aFractionTurnsTheSumIntoADouble() {
        ProfilerEntry entry = new ProfilerEntry();
        entry.add(5L);
        entry.add(2.5);
        entry.add(3);

        assertTrue(entry.getSum() instanceof Double);
        // 5 + 2.5 + 3 = 10.5. One fractional sample is enough to make the sum a Double.
        assertEquals(10.5, entry.getSum().doubleValue(), 1e-9);
    }

    @Test
    public void anEmptyEntryHasZeroMeanAndVariance() {
        ProfilerEntry entry = new ProfilerEntry();
        entry.add(7);
        entry.clear();

        // After clear the count is zero, yet mean and variance come out as 0 rather than NaN.
        assertEquals(0.0, entry.getMean(), 0);
        assertEquals(0.0, entry.getVariance(), 0);
    }
}
