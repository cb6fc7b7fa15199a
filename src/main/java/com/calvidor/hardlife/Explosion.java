/*
 * Holds a fixed-size burst of particles built once in the five-argument constructor; the
 * no-argument constructor leaves particles null and every number zero.
 */
package com.calvidor.hardlife;

import android.util.Log;

/**
 * All particles start at the origin with the same colour, size and screen size.
 */
public class Explosion {
	private static final String TAG = Explosion.class.getSimpleName();
	public int height;
	public int width;
	public int minSize;
	public boolean exploded = false;

	private Particle[] particles;
	private int color;
	private int count;
	private int x;
	private int y;
	private int frame;

	public Explosion() {

	}

	public Explosion(int particleCount, int color, int minSize, int width, int height) {
		// x and y still hold their default 0 when this logs.
		Log.d(TAG, "Explosion created at " + x + "," + y);

		this.frame = 0;
		// A particleCount of 0 yields an empty array; a negative one throws
		// NegativeArraySizeException.
		this.particles = new Particle[particleCount];
		this.x = 0;
		this.y = 0;
		this.color = color;
		this.minSize = minSize;
		this.width = width;
		this.height = height;
		this.count = particleCount;

		// init particles
		for (int i = 0; i < this.particles.length; ++i) {
			this.particles[i] = new Particle(x, y, this.color, this.minSize, this.width, this.height);
		}
	}
}
