package com.bea.workshop.common.model.example;

/**
 * Placeholder until the example is written.
 */
public class ExampleApplication extends WorkbenchApplication {
	@Override
	protected int run(String[] args) {
		return 0;
	}
}
