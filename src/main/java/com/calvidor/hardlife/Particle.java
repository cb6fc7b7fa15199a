package com.calvidor.hardlife;

import android.graphics.Color;
import android.graphics.Paint;

public final class Particle
{

	public static int driftMin = -5;
	public static int driftMax =  5;
	
	// position
	private float x, y;
	private int color;
	private float spinSpeed;
	
	// paint shared by all instances
	static final Paint paint = new Paint();
	public int size = 0;
	
	//animation variables
	private int age;
	private int lifespan;
	private int ticks;
	private double velocityX;
	private double velocityY;
	
	//simulation variables
	private double gravity = 5.52f;
	
	//screen dimensions
	public int width;
	public int height;
	
	
	
	// Function to create a particle
	public Particle(int x, int y, int color, int minSize, int width, int height)
	{
		// set the particles position
		this.x = x;
		this.y = y;
		age = 0;
		lifespan = 35;
		ticks = 0;
		this.width = width;
		this.height = height;
		
		// scale the size to a reference height of 800
		size = minSize * height / 800;
		// assign a random velocity
		velocityX = randomDouble(driftMin/3,driftMax/3);
		// Range is driftMin*2 to driftMin, -10 to -5 with the defaults, so particles always start
		// moving up the screen.
		velocityY = randomDouble(driftMin*2,driftMin);
		
		// slow down fast particles, scaled to the screen size
		if (velocityX*velocityX + velocityY*velocityY>driftMax*driftMax){
			velocityX *= (0.7*width/480);
			velocityY *= (0.7*height/800);
		}
	
			
		
		
		// assign a random colour
		int randomNumber = randomInt(0,4);
		
		if (randomNumber < 3)
		{
			// 60% the given colour
			spinSpeed = randomInt(size/3,size/2);
			this.color = color;
			// The paint is static, so every new particle overwrites its colour; it holds the most
			// recently created particle's colour.
			paint.setColor(this.color);
		}
		else if (randomNumber == 3)
		{
			// 20% dark red
			spinSpeed = randomInt(size/4,size/3);
			this.color = Color.argb(255,100,0,0);
			paint.setColor(this.color);
		}
		
		else if (randomNumber == 4)
		{	// 20% darker red
			spinSpeed = randomInt(size/4,size/3);
			this.color = Color.argb(255,80,0,0);
			paint.setColor(this.color);	
		}	

	}

	// Function to generate a random double between min and max
	private static double randomDouble(double min, double max)
	{
		return min + (Math.random() * (max - min));
	}
	// Function to generate a random int between min and max, both inclusive
	private static int randomInt(int min, int max)
	{
		return (int)(min + (Math.random() * (max - min + 1)));
	}

}
