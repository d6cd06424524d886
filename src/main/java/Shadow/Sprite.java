package Shadow;

/**
 * One slot of the sprite and shuriken pools. An empty slot is named "NULL"; names are compared
 * with ==, so they are string literals. Bounds are relative to x, y; speeds are px per second.
 */
public class Sprite
{
	String name;
	int x;
	int y;
	int left;
	int top;
	int right;
	int bottom;
	int speedX;
	int speedY;
	int imageId;
	int health;
	int damage;
	int originX;
	int originY;
	long startTime;

	public Sprite(long time)
	{
		clear(time);
	}

	void init(String name, int x, int y, int speedX, int speedY, int imageId, int health, int damage, long time) {
		this.name = name;
		this.x = originX = x;
		this.y = originY = y;
		this.speedX = speedX;
		this.speedY = speedY;
		this.imageId = imageId;
		this.health = health;
		this.damage = damage;
		startTime = time;
	}

	void setBounds(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	// moves from the origin by speed times the time since startTime
	void update(long time) {
		x = originX + (int) (speedX * (time - startTime) / 1000L);
		y = originY + (int) (speedY * (time - startTime) / 1000L);
	}

	// starts the motion again from now, keeping the origin
	void resetMotion(long time) {
		startTime = time;
	}

	// whether the segment x1..x2 at height y meets the bounds
	boolean hits(int x1, int x2, int y) {
		return Math.min(x1, x2) <= x + right && Math.max(x1, x2) >= x + left && y >= this.y + top && y <= this.y + bottom;
	}

	void clear(long time) {
		name = "NULL";
		startTime = time;
	}
}
