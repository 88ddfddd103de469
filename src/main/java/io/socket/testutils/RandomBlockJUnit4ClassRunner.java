package io.socket.testutils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;

public class RandomBlockJUnit4ClassRunner extends BlockJUnit4ClassRunner {

	public RandomBlockJUnit4ClassRunner(Class<?> klass) throws InitializationError {
		super(klass);
	}

	@Override
	public List<FrameworkMethod> computeTestMethods() {
		try {
			List<FrameworkMethod> methods = new ArrayList<>(super.computeTestMethods());
			// Shuffling runs the test methods in a new order each run, so a test that depends on
			// another's side effects shows up as failing. The copy is shuffled, since JUnit 4.12 and
			// later hand out an unmodifiable list.
			Collections.shuffle(methods);
			return methods;
		} catch (RandomBlockJUnit4ClassRunnerException e) {
			return null;
		}
	}
}
