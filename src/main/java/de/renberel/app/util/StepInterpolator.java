/*
 * Quantises animation progress into mSteps equal levels by flooring: with 4 steps, input 0.6 gives
 * floor(2.4) / 4 = 0.5, and only input 1 reaches 1.
 */
package de.renberel.app.util;

import android.view.animation.Interpolator;

/**
 * Moves an animation in a fixed number of equal jumps, like the hand of a clock.
 */
public class StepInterpolator implements Interpolator {

	private final int mSteps;

	public StepInterpolator(int steps) {
		mSteps = steps;
	}

	@Override
	public float getInterpolation(float input) {
		return (float) Math.floor(input * mSteps) / mSteps;
	}
}
