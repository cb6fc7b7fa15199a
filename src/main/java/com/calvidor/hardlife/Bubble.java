/*
 * Moves a falling bitmap in a scaled space like Baby does, but with its own scale: 64 on screens
 * up to 800 px high, otherwise 30720/width and 51200/height. Each fall step adds gravity to
 * velocityY before moving, then converts back to pixels. At the floor line y is snapped onto it
 * and landed is set. The bounce methods change velocityX by 10 scaled units and reverse velocityY
 * at a third of its size.
 */
package com.calvidor.hardlife;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

final class Bubble {
	static final Paint paint = new Paint();
	public int x;
	public int y;
	public int radius;
	
	public Double posX;
	public Double posY;

	public double scaledRadius;
	public Double velocityX;
	public Double velocityY;
	public Bitmap bitmap;
	boolean landed;
	boolean bounced;

	int screenWidth;
	int screenHeight;
	int fallCount;
	public double scaleX;
	public double scaleY;
	public float gravity;
	
	Bubble() {
		this.landed = false;
		this.bounced = false;
		this.fallCount = 0;
		
		this.scaleX = 64.0D;
		this.scaleY = 64.0D;
		
		this.gravity = 0.0F;
	}
	
	Bubble(int x, int y, int radius, int screenWidth, int screenHeight, Bitmap bitmap) {
		this.landed = false;
		this.bounced = false;
		this.fallCount = 0;
		
		this.scaleX = 64.0D;
		this.scaleY = 64.0D;
		
		this.gravity = 0.0F;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		
		// Integer division: a 1080x1920 screen gives 28 and 26.
		if (this.screenHeight > 800) {
			this.scaleX = (30720 / this.screenWidth);
			this.scaleY = (51200 / this.screenHeight);
		} else {
			this.scaleX = 64.0D;
			this.scaleY = 64.0D;
		}
		
		this.x = x;
		this.y = y;
		this.radius = radius;
		this.posX = (this.x*this.scaleX);
		this.posY = (this.y*this.scaleY);
		this.scaledRadius = (this.radius*this.scaleX);
		this.velocityX = (0.0D * this.screenWidth / 480.0D);
		this.velocityY = (1.2D * this.screenHeight / 800.0D);
		// Gravity scales with height: 4.0 per step at 800 px, 9.6 at 1920 px.
		this.gravity = (4.0F * this.screenHeight / 800.0F);
		this.bitmap = bitmap;
	}
	
	public final void bounceLeft() {
		this.velocityX = (this.velocityX - 10.0D);
		// A downward velocity of 12 becomes -4, sending the bubble upward at a third of its speed.
		this.velocityY = (-this.velocityY / 3.0D);
	}
	
	public final void fall(int bottomOffset) {
		if (this.y >= this.screenHeight + bottomOffset - this.screenHeight*100/800 - this.bitmap.getHeight()) {
			// Snapping y keeps the bubble exactly on the floor line, unlike Baby.fall.
			this.y = (this.screenHeight + bottomOffset - this.screenHeight*100/800 - this.bitmap.getHeight());
			this.landed = true;
		} else {
			this.fallCount += 1;
			this.velocityY = (this.velocityY + this.gravity);
			this.posX = (this.posX + this.velocityX);
			this.posY = (this.posY + this.velocityY);
			this.x = ((int)(this.posX / this.scaleX));
			this.y = ((int)(this.posY / this.scaleY));
		}
	}

	public final void draw(Canvas canvas, int shakeOffset) {
		canvas.drawBitmap(this.bitmap, this.x + shakeOffset / 2, this.y + shakeOffset / 2, paint);
	}
	
	/**
	 * Uses x and y directly as circle centres, while hitsRect uses x + radius; the test is
	 * strictly less-than, so circles that only touch do not hit.
	 */
	public final boolean hitsCircle(int otherX, int otherY, int otherRadius) {
		int distX = this.x - otherX;
		int distY = this.y - otherY;
		int radii = this.radius + otherRadius;
		return distX * distX + distY * distY < radii * radii;
	}
	
	/**
	 * The rect is treated as a circle of radius half its height around its centre.
	 */
	public final boolean hitsRect(Rect rect) {
		float distX = this.x + this.radius - (rect.left + rect.width() / 2);
		float distY = this.y + this.radius - (rect.top + rect.height() / 2);
		float radii = rect.height() / 2 + this.radius;
		return distX * distX + distY * distY < radii * radii;
	}
	
	public final void bounceRight() {
		this.velocityX = (this.velocityX + 10.0D);
		this.velocityY = (-this.velocityY / 3.0D);
	}
}
