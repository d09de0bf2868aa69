/**
 * Keeps a pool of projectile slots as parallel arrays, sized from DragonSword.spawnCapacity, with
 * positions in 16.16 fixed point plus whole-unit copies in coarseX/coarseY. allocate hands out the
 * slot at count. launch or launchAngle set a velocity and mark the slot moving (state 1). tick
 * advances moving slots each frame. A slot that stops gets state 0 with finished set, and kill or
 * setCount give state 2. move picks a path by type, then sweeps a shrunken hit box from the old to
 * the new position in small steps. That sweep damages the hero or the monsters, or bounces shots
 * while DragonSword.reflectTimer runs. sin and cos fold any angle into 0..90 before the table
 * lookup.
 */
public final class Sprites
{
	private static final int capacity;
	public static int[] posX = null;
	public static int[] posY = null;
	public static int[] velX = null;
	public static int[] velY = null;
	public static int[] speed = null;
	public static int[] elapsed = null;
	private static int[] startX = null;
	private static int[] startY = null;
	private static int[] pathLength = null;
	private static boolean[] bounced = null;
	public static int[] lifetime = null;
	public static byte[] damage = null;
	public static short[] coarseX = null;
	public static short[] coarseY = null;
	public static byte[] state = null;
	/**
	 * Slots below count are in use; allocate does not check capacity, so callers must keep count
	 * below it.
	 */
	public static int count = 0;
	public static byte[] type = null;
	public static boolean[] finished = null;
	/**
	 * scale sets the wave amplitude of type-11 paths, and shift slows their phase: the phase used
	 * is elapsed >> shift.
	 */
	public static int scale = 0;
	public static int shift = 0;
	private static int[] angle = null;
	private static int[] accel = null;
	
	static
	{
		capacity = 8 * DragonSword.spawnCapacity + 2;
		type = new byte[capacity];
		state = new byte[capacity];
		posX = new int[capacity];
		posY = new int[capacity];
		velX = new int[capacity];
		velY = new int[capacity];
		coarseX = new short[capacity];
		coarseY = new short[capacity];
		speed = new int[capacity];
		elapsed = new int[capacity];
		lifetime = new int[capacity];
		startX = new int[capacity];
		startY = new int[capacity];
		pathLength = new int[capacity];
		bounced = new boolean[capacity];
		damage = new byte[capacity];
		finished = new boolean[capacity];
		angle = new int[capacity];
		accel = new int[capacity];
	}
	
	public static int sin(int deg)
	{
		int sign = 1;
		
		// Worked case: sin(-30) becomes 330, which is at least 180, so it becomes 30 with sign -1
		// and returns -sinTable[30]. sin(120) folds to 60, so the table needs entries 0..90.
		while(deg < 0)
		{
			deg += 360;
		}
		
		while(deg >= 360)
		{
			deg -= 360;
		}
		
		if(deg >= 180)
		{
			deg = 360 - deg;
			sign = -1;
		}
		
		if(deg > 90)
		{
			deg = 180 - deg;
		}

		return sign * DragonSword.sinTable[deg];
	}

	public static int cos(int deg)
	{
		int sign = 1;
		
		while(deg < 0)
		{
			deg += 360;
		}
		
		while(deg >= 360)
		{
			deg -= 360;
		}
		
		// Worked case: cos(240) becomes 120, then 60 with sign -1. Unlike sin, the sign flips only
		// on the second fold.
		if(deg >= 180)
		{
			deg = 360 - deg;
		}
		
		if(deg > 90)
		{
			deg = 180 - deg;
			sign = -1;
		}
		
		return sign * DragonSword.cosTable[deg];
	}

	public static void setCount(int newCount)
	{
		// Every slot from newCount up to capacity is marked state 2, so none of them moves until
		// it is allocated again.
		for(int i = newCount; i < capacity; ++i)
		{
			state[i] = 2;
		}
		
		count = newCount;
	}

	public static void kill(int index)
	{
		state[index] = 2;
	}

	public static int allocate(int kind)
	{
		int index = count;
		type[index] = (byte)kind;
		state[index] = 0;
		finished[index] = true;
		bounced[index] = false;
		
		// A type-10 slot created in gameMode 1 starts out dead with no lifetime.
		if(kind == 10 && DragonSword.gameMode == 1)
		{
			state[index] = 2;
			lifetime[index] = 0;
		}

		++count;
		return index;
	}

	public static void setPosition(int x, int y, int index)
	{
		posX[index] = x;
		posY[index] = y;
		// The whole-unit part is kept separately because launch measures the target offset from
		// it.
		coarseX[index] = (short)(x >> 16);
		coarseY[index] = (short)(y >> 16);
	}

	public static void tick(int delta)
	{
		for(int i = 0; i < count; ++i)
		{
			if(state[i] == 1)
			{
				move(delta, i);
				
				if(type[i] == 10)
				{
					lifetime[i] -= delta;
					
					if(lifetime[i] <= 0)
					{
						state[i] = 2;
						finished[i] = true;
					}
				}
			}

			// The phase of type-10 slots advances by delta * speed every tick, whatever their
			// state.
			if(type[i] == 10)
			{
				elapsed[i] += delta * speed[i];
			}
		}
	}

	public static void activate(int index)
	{
		finished[index] = false;
		// Only type-10 slots count this lifetime down in tick.
		lifetime[index] = 12000;
		state[index] = 1;
	}

	private static void move(int delta, int index)
	{
		byte kind = type[index];
		int prevX = posX[index];
		int prevY = posY[index];
		int width = 1507328;
		int height = 1507328;
		int nextX;
		int nextY;

		if(kind == 11)
		{
			// Type 11 first removes last frame's sideways offset, stored as angle * accel, to get
			// back onto the straight line. It then steps along that line and applies a new offset.
			// arc grows to the midpoint and shrinks after it: with pathLength 100, travelled 30
			// gives 60 and travelled 80 gives 40.
			int baseX = posX[index] + (velY[index] * angle[index] * accel[index] >> 4);
			int baseY = posY[index] - (velX[index] * angle[index] * accel[index] >> 4);
			int pathX = baseX + velX[index] * delta;
			int pathY = baseY + velY[index] * delta;
			int travelled = DragonSword.distance((pathX >> 16) - startX[index], (pathY >> 16) - startY[index]);
			int arc;

			if(travelled < pathLength[index] / 2)
			{
				arc = travelled * 2;
			}
			else
			{
				arc = (pathLength[index] - travelled) * 2;
			}

			int wave = scale * DragonSword.sinFixed(elapsed[index] >> shift) >> 11;
			nextX = pathX - (velY[index] * arc * wave >> 4);
			nextY = pathY + (velX[index] * arc * wave >> 4);
			angle[index] = arc;
			accel[index] = wave;
			elapsed[index] += delta;
			
			// Past the end the slot stops and keeps its previous position.
			if(travelled > pathLength[index])
			{
				state[index] = 0;
				finished[index] = true;
				nextX = prevX;
				nextY = prevY;
			}
		}
		else if(kind == 10)
		{
			// Both points come from the orbit phase elapsed >> 5, so the sweep covers this frame's
			// part of the circle.
			int phase = elapsed[index] >> 5;
			int prevPhase = elapsed[index] - delta >> 5;
			nextX = posX[index] + 68 * DragonSword.cosFixed(phase);
			nextY = posY[index] + 68 * DragonSword.sinFixed(phase);
			prevX = posX[index] + 68 * DragonSword.cosFixed(prevPhase);
			prevY = posY[index] + 68 * DragonSword.sinFixed(prevPhase);
		}
		else if(kind != 1 && kind != 3 && kind != 2 && kind != 9)
		{
			// speed holds the flight duration here; for type 0, launch sets it to launchSpeed *
			// dist + 400.
			int progress = elapsed[index];
			int half = speed[index] >> 1;
			
			// Mirror the second half of the flight back onto the first half
			if(progress > half)
			{
				progress = half - (progress - half);
			}

			int rampStart = half - 200;

			int eased;
			if(progress < rampStart)
			{
				// Progress is scaled so that 32768 stands for a whole path. With speed 1000, half
				// is 500 and rampStart is 300, so progress 150 gives 150 * 32768 / 500 = 9830.
				eased = (progress << 15) / (rampStart + 200);
			}
			else
			{
				// Near the midpoint the curve becomes quadratic. At progress 500 it gives 19660 +
				// 5242 = 24902, which is the peak reach.
				progress -= rampStart;
				rampStart += 200;
				int base = ((rampStart - 200) << 15) / rampStart;
				int curve = (progress << 15) / 200;
				curve *= (6553600 / rampStart);
				curve >>= 15;
				eased = base + (curve * curve >> 15);
			}

			eased = eased * pathLength[index] >> 15;

			// The slot stops once the duration is used, but it still moves this frame.
			if(elapsed[index] >= speed[index])
			{
				state[index] = 0;
				finished[index] = true;
			}

			nextX = startX[index] + velX[index] * eased;
			nextY = startY[index] + velY[index] * eased;
			width = 655360;
			height = 655360;
			elapsed[index] += delta;
		}
		else
		{
			nextX = posX[index] + velX[index] * delta;
			nextY = posY[index] + velY[index] * delta;
			
			// The bounds test uses the position from before this frame's move.
			if(isOutOfBounds(index))
			{
				state[index] = 0;
				finished[index] = true;
			}
			
			if(kind == 3)
			{
				width = 1507328;
				height = 1507328;
			}
			else if(kind == 2)
			{
				width = 131072;
				height = 131072;
			}
			else if(kind == 9)
			{
				width = 1638400;
				height = 3211264;
			}
		}
		
		int dx = nextX - prevX;
		int dy = nextY - prevY;
		// The motion is split into 2^n equal steps, so the box is tested at each intermediate
		// point and small targets are not jumped over.
		int stepCountShift = DragonSword.stepShift(dx, dy);
		int stepX = dx >> stepCountShift;
		int stepY = dy >> stepCountShift;
		
		// The hit box is three quarters of the size in each axis and centred on the previous
		// point; boxX/boxY track its corner.
		int boxWidth = width - (width >> 2);
		int boxHeight = height - (height >> 2);
		int boxX = prevX - (boxWidth >> 1);
		int boxY = prevY - (boxHeight >> 1);

		boolean canHit = false;
		Monster monster = DragonSword.hero;
		
		// A recovering hero cannot be hit, and canHit is cleared after a hit, so the hero takes at
		// most one hit per frame.
		if(monster.isRecovering())
		{
			canHit = false;
		}
		else
		{
			canHit = true;
		}
		
		// Direction follows the dominant axis of the step: 0 for negative x, 3 for positive x, 1
		// for negative y and 2 for positive y.
		int direction;
		if(Math.abs(stepX) > Math.abs(stepY))
		{
			direction = 3;
			
			if(stepX < 0)
			{
				direction = 0;
			}
		}
		else
		{
			direction = 2;
			
			if(stepY < 0)
			{
				direction = 1;
			}
		}

		// Sweep the hit box along the path in small steps
		for(int step = 1 << stepCountShift; step >= 1; --step)
		{
			if(kind == 11)
			{
				if(canHit && Monster.overlaps(boxX, boxY, boxWidth, boxHeight, monster))
				{
					canHit = false;
					boolean damaged = monster.takeDamage(damage[index]);
					DragonSword.pendingAction = -1;
					DragonSword.pendingTarget = -1;
					DragonSword.pendingTile = -1;
					
					if(damaged && kind == 0 || kind != 0)
					{
						monster.applyKnockback(direction);
					}
				}
			}
			else
			{
				int monsterCount;
				Monster target;
				if(kind == 2)
				{
					monsterCount = DragonSword.monsterCount;

					// The first monster that is eligible and contains the box corner takes the
					// hit. The return skips setPosition, so the slot keeps its previous position.
					for(int m = 0; m < monsterCount; ++m)
					{
						target = DragonSword.monsters[m];
						
						if(target.state != 4 && target.offsetY < monster.cellHeight && (target.fleeTimer <= 0 || target.fleeTimer > 1000) && target.containsPoint(boxX, boxY))
						{
							state[index] = 0;
							finished[index] = true;
							
							// Monsters with an even spawnIndex take full damage and knockback; odd
							// ones take 1 point with no knockback.
							if((target.spawnIndex & 1) == 0)
							{
								target.takeDamage(damage[index]);
								target.applyKnockback(direction);
							}
							else
							{
								target.takeDamage(1);
							}
							return;
						}
					}
				}
				else if(kind == 9)
				{
					monsterCount = DragonSword.monsterCount;

					for(int m = 0; m < monsterCount; ++m)
					{
						target = DragonSword.monsters[m];
						
						if(target.state != 4 && target.offsetY < monster.cellHeight && (target.fleeTimer <= 0 || target.fleeTimer > 1000) && Monster.overlaps(boxX, boxY, boxWidth, boxHeight, target))
						{
							state[index] = 0;
							finished[index] = true;
							
							// Knockback is applied only when takeDamage reports damage.
							if(target.takeDamage(damage[index]))
							{
								target.applyKnockback(direction);
							}
							return;
						}
					}
				}
				else if(DragonSword.reflectTimer > 0 && kind != 10 && kind != 0)
				{
					// While reflection is active this branch replaces the hero hit test, so these
					// shots cannot damage the hero. A type 1 or 3 shot inside the window around
					// the hero's x and foot y bounces once. Each velocity component that points
					// toward the hero is negated, and each bounce spends a charge.
					if((kind == 1 || kind == 3) && !bounced[index] && boxX < monster.x + 851968 && boxX + boxWidth >= monster.x - 851968)
					{
						int footY = Monster.getFootY(DragonSword.hero);
						
						if(boxY < footY + 1114112 && boxY + boxHeight >= footY - 1114112)
						{
							bounced[index] = true;
							int centerX = boxX + (boxWidth >> 1);
							int centerY = boxY + (boxHeight >> 1);
							
							if(centerX < monster.x && stepX > 0 || centerX >= monster.x && stepX < 0)
							{
								velX[index] = -velX[index];
								stepX = -stepX;
							}
							
							if(centerY < footY && stepY > 0 || centerY >= footY && stepY < 0)
							{
								velY[index] = -velY[index];
								stepY = -stepY;
							}
							
							--DragonSword.reflectCharges;
							
							if(DragonSword.reflectCharges <= 0)
							{
								DragonSword.reflectTimer = 0;
							}
						}
					}
				}
				else if(canHit && Monster.overlaps(boxX, boxY, boxWidth, boxHeight, monster))
				{
					canHit = false;
					boolean damaged = monster.takeDamage(damage[index]);
					DragonSword.pendingAction = -1;
					DragonSword.pendingTarget = -1;
					DragonSword.pendingTile = -1;
					if(damaged)
					{
						monster.applyKnockback(direction);
					}
				}
			}

			boxX += stepX;
			boxY += stepY;
		}
		
		// The box corner is moved back to its centre before the new position is stored.
		boxX += boxWidth >> 1;
		boxY += boxHeight >> 1;
		setPosition(boxX, boxY, index);
	}
	
	private static boolean isOutOfBounds(int index)
	{
		int x = posX[index];
		int y = posY[index];
		// The margin past the right and bottom edges is two tiles, since tileSize << 17 is twice
		// one tile in 16.16 units.
		return x < -2228224 || y < -2228224 || x > DragonSword.mapWidth * (DragonSword.tileSize << 16) + (DragonSword.tileSize << 17) || y > DragonSword.mapHeight * (DragonSword.tileSize << 16) + (DragonSword.tileSize << 17);
	}

	public static void launch(int targetX, int targetY, int launchSpeed, int index)
	{
		// The target is in whole units and is measured from the coarse position. The velocity is
		// this offset times a speed factor, divided by dist.
		int dx = targetX - coarseX[index];
		int dy = targetY - coarseY[index];
		int dist = DragonSword.distance(dx, dy);
		byte kind = type[index];
		int vx;
		int vy;
		elapsed[index] = 0;
		
		if(kind == 11)
		{
			startX[index] = coarseX[index];
			startY[index] = coarseY[index];
			pathLength[index] = dist;
			angle[index] = 0;
			accel[index] = 0;
			// Each slot's wave starts 400 phase units after the previous slot's, so neighbouring
			// shots do not move in step.
			elapsed[index] = index * 400;
			speed[index] = launchSpeed;
			vx = dx * (speed[index] * 128);
			vy = dy * (speed[index] * 128);
		}
		else if(kind == 0)
		{
			vx = dx << 16;
			vy = dy << 16;
			startX[index] = posX[index];
			startY[index] = posY[index];
			speed[index] = launchSpeed;
			
			if(dist != 0)
			{
				// For type 0, speed becomes a duration that grows with distance; the velocity
				// stays dx << 16 / dist, so eased units map onto the path.
				speed[index] *= dist;
				speed[index] += 400;
			}
			
			pathLength[index] = dist;
		}
		else
		{
			int scaledSpeed = launchSpeed << 7;
			vx = dx * scaledSpeed;
			vy = dy * scaledSpeed;
		}
		
		if(dist != 0)
		{
			vx /= dist;
			vy /= dist;
		}
		
		bounced[index] = false;
		velX[index] = vx;
		velY[index] = vy;
		state[index] = 1;
		finished[index] = false;
	}

	public static void launchAngle(int deg, int speed, int index) 
	{
        bounced[index] = false;
        elapsed[index] = 0;
        // Table values scaled by speed and shifted down by 5 give the 16.16 velocity per unit of
        // delta.
        velX[index] = (Sprites.cos(deg) * speed) >> 5;
        velY[index] = (Sprites.sin(deg) * speed) >> 5;
        state[index] = 1;
        finished[index] = false;
    }
}
