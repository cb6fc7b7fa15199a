package com.calvidor.hardlife;

import android.util.Log;

/**
 * All particles start at the origin with the same size, speed range and lifetime.
 */
public class Explosion {
	private static final String TAG = Explosion.class.getSimpleName();
	public int lifetime;
	public int maxSpeed;
	public int minSpeed;
	public boolean exploded = false;

	private Particle[] particles;
	private int size;
	private int count;
	private int x;
	private int y;
	private int frame;

	/**
	 * This constructor leaves particles null.
	 */
	public Explosion() {

	}

	public Explosion(int particleCount, int size, int minSpeed, int maxSpeed, int lifetime) {
		Log.d(TAG, "Explosion created at " + x + "," + y);

		this.frame = 0;
		this.particles = new Particle[particleCount];
		this.x = 0;
		this.y = 0;
		this.size = size;
		this.minSpeed = minSpeed;
		this.maxSpeed = maxSpeed;
		this.lifetime = lifetime;
		this.count = particleCount;

		// init particles
		for (int i = 0; i < this.particles.length; ++i) {
			this.particles[i] = new Particle(x, y, this.size, this.minSpeed, this.maxSpeed, this.lifetime);
		}
	}
}
