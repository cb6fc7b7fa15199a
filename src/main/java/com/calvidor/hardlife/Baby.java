/*
 * Tracks one falling sprite in two coordinate systems: screen pixels in x and y, and a finer
 * scaled space in posX and posY, where scaleX and scaleY both equal 64 on a 480x800 screen. fall
 * moves the scaled position by the speeds, adds gravity to speedY and converts back to pixels
 * until y reaches a floor line, then sets landed. Five hit rectangles are kept as offsets from the
 * sprite's top-left corner. draw moves them to the current position before drawing the bitmap, so
 * hitsHead and hitsBody test against where the sprite was last drawn, not where fall last put it.
 */
package com.calvidor.hardlife;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

final class Baby {
	static final Paint paint = new Paint();
	public Bitmap bitmap;
	public Matrix matrix;
	public float x;
	public float y;
	public float width;
	public float height;

	public Double posX;
	public Double posY;
	public double scaledWidth;

	public Double speedX;
	public Double speedY;
	public Boolean visible;
	int frame;
	int jumpCount;
	boolean landed;
	boolean leftHit;
	boolean rightHit;
	boolean topHit;
	boolean bottomHit;
	int screenWidth;
	int screenHeight;
	int fallCount;
	public double scaleX;
	public double scaleY;
	public float gravity;
	
	public boolean collided;
	public Rect bodyRect;
	public Rect headRect;
	public Rect topRect;
	public Rect leftRect;
	public Rect rightRect;
	
	int bodyX;
	int bodyY;
	int bodyW;
	int bodyH;
	int headX;
	int headY;
	int headW;
	int headH;
	int topX;
	int topY;
	int topW;
	int topH;
	int leftX;
	int leftY;
	int leftW;
	int leftH;
	int rightX;
	int rightY;
	int rightW;
	int rightH;

	/**
	 * Leaves the bitmap, the position and speed Doubles and the screen sizes unset; only the
	 * flags, the matrix and empty rectangles are created.
	 */
	Baby() {
		this.frame = 0;
		this.matrix = new Matrix();
		this.visible = true;
		this.jumpCount = 0;
		this.landed = false;
		this.leftHit = false;
		this.rightHit = false;
		this.topHit = false;
		this.bottomHit = false;
		this.fallCount = 0;
		this.gravity = 0.0F;
		
		this.collided = true;
		this.bodyRect = new Rect();
		this.headRect = new Rect();
		this.topRect = new Rect();
		this.leftRect = new Rect();
		this.rightRect = new Rect();
	}

	Baby(int x, int y, int screenWidth, int screenHeight, Bitmap bitmap) {
		this.frame = 0;
		this.matrix = new Matrix();
		this.visible = true;
		this.jumpCount = 0;
		this.landed = false;
		this.leftHit = false;
		this.rightHit = false;
		this.topHit = false;
		this.bottomHit = false;
		this.fallCount = 0;
		this.gravity = 0.0F;
		
		this.collided = true;
		this.bodyRect = new Rect();
		this.headRect = new Rect();
		this.topRect = new Rect();
		this.leftRect = new Rect();
		this.rightRect = new Rect();

		this.bitmap = bitmap;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		// The division is done on ints before widening: a 720 px wide screen gives 30720 / 720 =
		// 42, not 42.67, while 480 px gives 64.
		this.scaleX = (30720 / screenWidth);
		this.scaleY = (51200 / screenHeight);
		this.x = x;
		this.y = y;
		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();
		this.posX = (this.x * this.scaleX);
		this.posY = (this.y * this.scaleY);
		this.scaledWidth = (this.width * this.scaleX);
		// speedX is always 0 here; speedY is in scaled units per step, 1.125 on an 800 px high
		// screen.
		this.speedX = (0.0D * this.screenWidth / 480.0D);
		this.speedY = (1.125D * this.screenHeight / 800.0D);

		this.gravity = 7.5F;
		// Offsets and sizes are fractions of a 480x800 layout. Every height uses screenWidth, so
		// each box is square in pixels, e.g. 36x36 at 12,125 on a 480x800 screen.
		this.bodyX = screenWidth * 12 / 480;
		this.bodyY = screenHeight * 125 / 800;
		this.bodyW = screenWidth * 36 / 480;
		this.bodyH = screenWidth * 36 / 480;
		// The rects start at the constructor's x and y; draw later moves them with offsetTo, which
		// keeps their size.
		this.bodyRect = new Rect(this.bodyX+x, this.bodyY+y, this.bodyX+x+this.bodyW, this.bodyY+y+this.bodyH);
		this.headX = screenWidth * 2 / 480;
		this.headY = screenHeight * 30 / 800;
		this.headW = screenWidth * 57 / 480;
		this.headH = screenWidth * 57 / 480;
		this.headRect = new Rect(this.headX+x, this.headY+y, this.headX+x+this.headW, this.headY+y+this.headH);
		this.topX = screenWidth * 14 / 480;
		this.topY = screenHeight * 0 / 800;
		this.topW = screenWidth * 30 / 480;
		this.topH = screenWidth * 30 / 480;
		this.topRect= new Rect(this.topX+x, this.topY+y, this.topX+x+this.topW, this.topY+y+this.topH);
		this.leftX = screenWidth * 0 / 480;
		this.leftY = screenHeight * 30 / 800;
		this.leftW = screenWidth * 15 / 480;
		this.leftH = screenWidth * 15 / 480;
		this.leftRect = new Rect(this.leftX+x, this.leftY+y, this.leftX+x+this.leftW, this.leftY+y+this.leftH);
		this.rightX = screenWidth * 45 / 480;
		this.rightY = screenHeight * 30 / 800;
		this.rightW = screenWidth * 15 / 480;
		this.rightH = screenWidth * 15 / 480;
		this.rightRect = new Rect(this.rightX+x, this.rightY+y, this.rightX+x+this.rightW, this.rightY+y+this.rightH);
	}

	/**
	 * Moves the sprite and resets speedY to 1.1 per reference screen, slightly below the
	 * constructor's 1.125; gravity, landed and the hit rectangles stay untouched until the next
	 * draw.
	 */
	public final void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
		this.posX = (this.x * this.scaleX);
		this.posY = (this.y * this.scaleY);
		this.scaledWidth = (this.width * this.scaleX);
		this.speedX = (0.0D * this.screenWidth / 480.0D);
		this.speedY = (1.1D * this.screenHeight / 800.0D);
	}

	public final void fall(int bottomOffset) {
		// The floor line is screenHeight + bottomOffset, minus one eighth of the screen height,
		// minus the bitmap height. On an 800 px screen with offset 0 and a 100 px bitmap, y >= 600
		// lands. y is not clamped, so it stays wherever the last step left it.
		if (this.y >= this.screenHeight + bottomOffset - this.screenHeight*100/800 - this.height) {
			this.landed = true;
		} else {
			this.fallCount += 1;
			// The move uses the old speed; gravity (7.5 after construction) is added afterwards.
			this.posX = (this.posX + this.speedX);
			this.posY = (this.posY + this.speedY);
			this.speedY = (this.speedY + this.gravity);
			// Pixels are truncated from the scaled position, so sub-pixel motion accumulates in
			// posX and posY instead of being lost.
			this.x = ((int) (this.posX / this.scaleX));
			this.y = ((int) (this.posY / this.scaleY));
		}
	}

	public final void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * The rectangles are re-anchored to the unshaken position. shakeOffset / 2 is integer
	 * division, so a shake of 5 shifts only the bitmap, and only by 2.
	 */
	public final void draw(Canvas canvas, int shakeOffset) {
		this.rightRect.offsetTo((int)this.x+this.rightX, (int)this.y+this.rightY);
		this.leftRect.offsetTo((int)this.x+this.leftX, (int)this.y+this.leftY);
		this.topRect.offsetTo((int)this.x+this.topX, (int)this.y+this.topY);
		this.headRect.offsetTo((int)this.x+this.headX, (int)this.y+this.headY);
		this.bodyRect.offsetTo((int)this.x+this.bodyX, (int)this.y+this.bodyY);
		canvas.drawBitmap(this.bitmap, this.x + shakeOffset / 2, this.y + shakeOffset / 2,
				paint);
	}

	/**
	 * Treats (x, y) as the top-left of a circle of the given radius, and the head as a circle of
	 * radius headRect.height()/2 at the rect's centre; touching edges do not count, and collided
	 * records the result.
	 */
	public final boolean hitsHead(float x, float y, float radius)
	{
		boolean hit = true;
		float distX = this.headRect.left + this.headRect.width()/2 - (x + radius);
		float distY = this.headRect.top + this.headRect.height()/2 - (y + radius);
		float radii = this.headRect.height()/2 + radius;
		
		if ((distX*distX) + (distY*distY) < (radii*radii))
			this.collided = true;
		else 
		{
			this.collided = false;
			hit = false;
		 }

		return hit;
	}

	public final boolean hitsBody(float x, float y, float radius) {
		boolean hit = true;
		float distX = this.bodyRect.left + this.bodyRect.width()/2 - (x + radius);
		float distY = this.bodyRect.top + this.bodyRect.height()/2 - (y + radius);
		float radii = this.bodyRect.height()/2 + radius;
		
		if ((distX*distX) + (distY*distY) < (radii*radii))
			this.collided = true;
		else 
		{
			this.collided = false;
			hit = false;
		 }

		return hit;
	}
	
}
