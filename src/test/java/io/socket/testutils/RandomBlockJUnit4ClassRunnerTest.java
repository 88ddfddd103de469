/*
 * Checks that the random-order runner returns all six test methods of a fixture, and that ten runs
 * give more than one order.
 */
package io.socket.testutils;

import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;

@RunWith(RandomBlockJUnit4ClassRunner.class)
public class RandomBlockJUnit4ClassRunnerTest {

    public static class SixTests {
        @Test public void a() {}
        @Test public void b() {}
        @Test public void c() {}
        @Test public void d() {}
        @Test public void e() {}
        @Test public void f() {}
    }

    @Test
    public void runsTheMethodsInChangingOrder() throws Exception {
        Set<List<String>> orders = new HashSet<>();
        // Six methods have 720 orders, so ten draws all landing on one order is very unlikely, and
        // the set should hold at least two.
        for (int i = 0; i < 10; i++) {
            List<FrameworkMethod> methods = new RandomBlockJUnit4ClassRunner(SixTests.class).computeTestMethods();
            assertTrue(methods.size() == 6);
            orders.add(methods.stream().map(FrameworkMethod::getName).collect(Collectors.toList()));
        }
        assertTrue(orders.size() > 1);
    }
}
