/*
 * Models one moving actor on a tile map, with positions in 16.16 fixed point. The mode value
 * chooses the role: mode 0 instances collect items, fire map triggers and knock back monsters they
 * touch, while mode 1 instances run enemy AI against DragonSword.hero. tick is the per-frame entry
 * point: it calls update, which moves the actor, advances the attack timeline and sweeps the move
 * against tiles and other actors via moveAlongPath and moveWithCollision; for mode 1 it then calls
 * actByType for per-type behaviour. Wandering goes from replan through findDestination and setGoal
 * to stepTowardGoal, which sets the moving flags and the next waypoint (nextX, nextY);
 * clampToBounds stops the actor there. Shared state lives in DragonSword statics and in the
 * Sprites slot arrays named by targets.
 */
import javax.microedition.lcdui.Image;

public class Monster {

	public Image image;

	/**
	 * Width of one animation frame, which is the sheet width divided by the frame count chosen in
	 * the constructor; cellHeight is the full sheet height.
	 */
	public int cellWidth;
	public int cellHeight;
	/**
	 * type and mode choose the branches in computeAction, actByType and attackPlayer; mode also
	 * decides which arrays the constructor allocates.
	 */
	public int type;
	public int mode;
	// 16.16 fixed-point position
	public int x;
	public int y;

	/**
	 * Vertical lift in 16.16 fixed point, used for the type 1 jump arc, the type 5 raise and the
	 * sway; offsetY holds its integer part.
	 */
	public int offsetFixed;

	/**
	 * Snapshot taken at the start of each update. hasMoved, the waypoint overshoot test in
	 * clampToBounds and the collision sweep in moveAlongPath all compare against it.
	 */
	public int prevX;
	public int prevY;
	private int prevOffsetFixed;

	/**
	 * Integer pixel parts of x and y, not map columns; toTile and toTileY turn fixed-point values
	 * into map columns and rows.
	 */
	public int tileX;
	public int tileY;
	public int offsetY;

	public boolean active = false;

	/**
	 * setMoving sets this to 0 for direction 3, 1 for direction 0, 3 for direction 1 and 2 for
	 * direction 2; computeAction multiplies it by 6 to pick the frame row, and startFlee and
	 * teleportBeside read it to choose a side.
	 */
	public int facing;

	private int baseSpeed;
	/**
	 * Scaled by 272 in update to give a fixed-point velocity per millisecond; for example speed 19
	 * moves 19*272 = 5168 units per ms.
	 */
	private int speed;

	public int health;
	public int maxHealth;
	/**
	 * Last health change, negative after takeDamage and positive after heal.
	 */
	public int healthDelta;

	public int spriteId;
	public int reserved;

	public int slot;
	public int delay;
	public int ammo;

	/**
	 * Remaining knockback time in ms; while it runs, tickStun reports how many ms of knockX/knockY
	 * velocity to apply.
	 */
	public int stunTimer;
	public int knockX;
	public int knockY;

	/**
	 * Decremented by dt in every update; isRecovering treats any value of 0 or more as recovering,
	 * so a fresh 0 still blocks damage until the next update drives it negative.
	 */
	public int cooldown;

	/**
	 * Grows while the actor moves and drives the walking frames; for a mode 1 actor standing still
	 * it goes negative and counts idle time.
	 */
	private int animTick;
	public int deathTimer;
	public int spawnSlot;

	public int halfWidth;
	public int halfHeight;

	/**
	 * Number of map columns the body covers, at least 1; findDestination, pickSpawnTile,
	 * planApproach and findEdgeY look for that many open tiles.
	 */
	private int tileSpan;

	/**
	 * Nine direction flags; update checks 0, 2, 3 and 1 in that order and applies only the first
	 * one set.
	 */
	private boolean[] moving;

	/**
	 * Allocated only for mode 0; containsTrail and clearTrail read and reset it, with -1 marking
	 * an empty entry.
	 */
	public byte[] trail;

	public byte trailIndex;
	private int trailSize = 3;

	public boolean moved;
	public boolean slowed;
	public boolean doorFound;
	public boolean doorLocked;
	/**
	 * Index of the item last picked up by checkItemPickup, so the same item is not reported twice
	 * in a row.
	 */
	public int targetIndex;
	public int messageId;

	/**
	 * Filled by checkDoor when a door tile is struck from below: doorTarget from the record,
	 * doorStage only when the door is open at the current progress.
	 */
	public int doorStage;
	public int doorTarget;
	/**
	 * uid of the enemy that locked this actor; clearLock sets -1, which alertAlly treats as free.
	 */
	public int lockedBy;

	public int uid;

	/**
	 * 2 is the normal wandering state, 3 the attack wind-up and attack, and 4 finished; tick skips
	 * a mode 1 actor in state 4.
	 */
	public int state;
	/**
	 * 0 makes replan head for the hero's tile in gameMode 1, 3 enables the flee handling in
	 * actByType, and findDestination picks a quadrant away from the hero when it is non-zero in
	 * gameMode 1 and above.
	 */
	public int aiMode;

	public int spawnIndex;
	public int behavior;

	private boolean wantsAttack;

	public int damage;

	public static final int PADDING = 8;

	public int index;
	/**
	 * Sprite slot ids: the first targetCount entries are the orbiting sprites allocated as type
	 * 10, then the ammo sprites for behaviour 2; index counts the entries filled.
	 */
	public int[] targets;

	/**
	 * Sprites launched in the current attack; attackPlayer latches the attack when it reaches
	 * index.
	 */
	public int hitCount;
	public int targetCount;
	/**
	 * Set by beginAttack when the orbiting sprites are to be released before the ammo sprites.
	 */
	private boolean holdingTarget;
	public int lastTileX;
	public int lastTileY;
	public int lostSightTimer;
	/**
	 * Elapsed and total time of the type 1 jump, set up by planApproach and advanced in actByType.
	 */
	private int chaseDist;
	private int chaseTotal;
	private int startTileX;
	private int startTileY;
	private int targetTileX;
	private int targetTileY;
	/**
	 * Pixel offset from the jump start tile to the landing spot.
	 */
	private int stepX;
	private int stepY;
	/**
	 * Set once the attack of the current state 3 has fired, so update does not fire it again until
	 * resetState.
	 */
	private boolean attackLatch;
	public boolean consumed;
	public boolean tracking;
	public boolean pursuing;
	public boolean facingRight;

	/**
	 * Wind-up time in ms of state 3 before the attack fires; computeAction also uses fractions of
	 * it as frame thresholds.
	 */
	private int range;
	private int stateTimer;

	/**
	 * Used as a duration: angle is baseAngle plus a random offset from -1024 to +1023 and is
	 * compared with waitTimer, with stateTimer for behaviour 1 and to set fleeTimer.
	 */
	private int baseAngle;
	private int angle;

	/**
	 * Grows by dt each tick; moveWithCollision only notices the hero in gameMode 1 after it
	 * reaches angle.
	 */
	private int waitTimer;
	private int attackInterval;

	/**
	 * Countdown between shots for behaviour 2, reset to 1000 while orbiters are released and to
	 * attackInterval otherwise.
	 */
	private int idleTimer;
	private int retargetTimer;
	private boolean cornered;

	/**
	 * Fixed-point half-size of the square isNear tests; configure sets it to reach * tileSize / 4
	 * pixels, so reach is counted in quarter tiles.
	 */
	public int reach;

	/**
	 * Map-column and map-row limits for wandering: three tiles around the spawn tile, or the whole
	 * map minus its border in gameMode 1.
	 */
	private int minTileX;
	private int maxTileX;
	private int minTileY;
	private int maxTileY;

	/**
	 * Fixed-point destination chosen by findDestination or realignToPlayer; nextX and nextY hold
	 * the current waypoint on the way there.
	 */
	public int goalX;
	public int goalY;

	public int nextX;
	public int nextY;
	/**
	 * True while following a detour waypoint from setWaypoint, which switches stepTowardGoal to
	 * its resume branch.
	 */
	private boolean pathing;
	/**
	 * Cleared by tick and set by findDestination, so collidesWithOther asks for a new destination
	 * at most once per tick.
	 */
	private boolean destFound;

	public int freezeTimer;
	public int flashTimer;

	public static final int FLASH_TIME = 250;
	public static final int STUN_TIME = 200;

	public int chargeTimer;
	public int fleeTimer;

	private static final byte TYPE_IDLE = 0; 

	private static final byte TYPE_WALK = 1; 

	private static final byte TYPE_ATTACK = 2; 
	private static final byte TYPE_ROAM = 3; 
	private static final byte TYPE_CHASE = 4; 
	private static final byte TYPE_GUARD = 5; 
	private static final byte TYPE_PATROL = 6; 
	private static final byte TYPE_FLEE = 7; 
	private static final byte TYPE_SUMMON = 8; 
	private static final byte TYPE_SNIPE = 9; 
	private static final byte TYPE_DASH = 10; 
	private static final byte TYPE_LEAP = 11; 
	private static final byte TYPE_BURST = 12; 

	/**
	 * Maps a type to a column of cellDivisors; the constructor reads it for mode 1 to find the
	 * frame count, e.g. type 4 gives 3 and so 6 frames.
	 */
	public static final byte[] typeToStage = { 0, 1, 0, 2, // 0-3 
			3, 4, 5, 6, // 4-7 
			7, 8, 9, 10, // 8-11 
			11, 12, 13 }; 

	public static final byte[] frameIndex = { 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 21, 23 }; 

	public static final byte[] spanSizes = { 14, 8, 6, 12, 9, 12, 12, 6, 8, 7, 7, 16, 25, 5 }; 

	/**
	 * Frame count across the sprite sheet for each entry of typeToStage.
	 */
	public static final byte[] cellDivisors = { 7, 4, 3, 6, 6, 6, 6, 3, 4, 7, 7, 8, 19, 5 }; 

	public static final short[][] stepTable = { { 0, 16, 32, 48, 65, 86, 106,
			122, 138, 158, 179, 196, 212, 228, 244 },

	{ 0, 16, 37, 58, 78, 98, 119, 140, 156 },

	{ 0, 25, 59, 84, 109, 143, 168 },

	{ 0, 20, 43, 62, 85, 106, 125, 144, 165, 188, 207, 230, 250 },

	{ 0, 24, 49, 73, 97, 121, 145, 169, 194, 218 },

	{ 0, 29, 62, 89, 115, 140, 163, 186, 211, 237, 264, 297, 326 },

	{ 0, 24, 48, 73, 99, 125, 151, 177, 203, 229, 254, 278, 302 },

	{ 0, 39, 78, 117 },

	{ 0, 25, 49, 80, 112, 144, 175, 199, 224 },

	{ 0, 42, 88, 130, 176, 218, 261, 300 },

	{ 0, 35, 70, 109, 154, 189, 224, 259 },

	{ 0, 39, 78, 117, 167, 217, 266, 306, 346, 386, 426, 475, 525, 575, 614,
			653, 692 },

	{ 0, 16, 33, 50, 74, 116, 138, 157, 176, 195, 222, 253, 283, 304, 325,
			346, 366, 400, 425, 447, 469, 511, 535, 552, 569, 585 },

	{ 0, 16, 30, 44, 59, 75 } };

	/**
	 * Read by getZoneHeight, which subtracts an entry from tileX.
	 */
	public static final byte[][] animFrames = { { 8, 8, 8, 11, 15, 8, 9, 7, 12,
			6, 6, 8, 8, 8 },

	{ 8, 9, 11, 9, 11, 10, 12, 7 },

	{ 12, 15, 12, 13, 19, 13 },

	{ 9, 11, 9, 9, 9, 7, 12, 12, 14, 10, 12, 11 },

	{ 10, 11, 10, 12, 12, 12, 14, 14, 14 },

	{ 19, 21, 18, 7, 14, 12, 11, 11, 19, 9, 12, 10 },

	{ 10, 10, 10, 12, 12, 12, 14, 14, 14, 15, 14, 14 },

	{ 20, 20, 20 },

	{ 7, 7, 14, 14, 18, 17, 17, 18 },

	{ 21, 23, 21, 23, 21, 22, 20 },

	{ 17, 17, 19, 22, 17, 17, 17 },

	{ 16, 17, 16, 23, 24, 23, 17, 17, 23, 23, 26, 26, 27, 23, 22, 23 },

	{ 7, 7, 7, 7, 24, 12, 8, 8, 8, 8, 20, 21, 11, 11, 11, 11, 16, 7, 12, 10,
			18, 17, 10, 10, 9 },

	{ 8, 7, 7, 8, 8 } };

	/**
	 * takeDamage sets health to 0 on death, so this is false from then on.
	 */
	public boolean isAlive() {
		return health > 0;
	}

	/**
	 * Takes integer pixels and fills both the pixel and the 16.16 copies, e.g. px 40 gives x = 40
	 * << 16 = 2621440.
	 */
	public void setTilePos(int px, int py) {
		tileX = px;
		tileY = py;
		y = tileY << 16;
		x = tileX << 16;
	}

	/**
	 * Drops the arrays and the image and asks for garbage collection. After this only getMoveDir
	 * copes with the null moving array, reporting -1; the other movement methods index it
	 * directly.
	 */
	public void releaseImages() {
		moving = null;
		targets = null;
		image = null;
		trail = null;
		System.gc();
		Thread.yield();
	}

	/**
	 * Compares after casting to byte, so tile 300 matches a stored 44; with no trail the result is
	 * false.
	 */
	public boolean containsTrail(int tile_next) {
		boolean found = false;
		if (trail != null)
			for (int k = 0; k < trail.length; k++)
				if (trail[k] == (byte) tile_next) {
					found = true;
					break;
				}

		return found;
	}

	/**
	 * Needs the trail array, which exists only for mode 0 instances.
	 */
	public void clearTrail() {
		trailIndex = 0;
		for (int k = 0; k < trail.length; k++) {
			trail[k] = -1;
		}
	}

	/**
	 * Works out the frame width from the sheet before setScale, since setScale derives the body
	 * size from cellWidth.
	 */
	public Monster(int _mode, int type, Image _image) {
		mode = _mode;

		speed = 19;
		health = 1;
		flashTimer = -500;
		offsetY = 0;
		deathTimer = 0;

		lostSightTimer = 0;

		// Default frame count, used for mode 0 and for mode 2 types of 10 or more.
		byte numRows = 25;
		image = _image;
		cellHeight = image.getHeight();

		if (mode != 0) {
			this.type = type;
			if (mode == 2) {
				if (type < 10) {
					numRows = 5;
				}
			} else {
				// Mode 1: e.g. type 3 maps to column 2 of cellDivisors, so the sheet is split into
				// 3 frames.
				numRows = cellDivisors[typeToStage[this.type]];
			}
		} else {
			this.type = type;
		}
		offsetFixed = offsetY << 16;

		cellWidth = image.getWidth() / numRows;

		moving = new boolean[9];
		// Must follow the allocation above, as stopMoving writes into the array.
		stopMoving();

		messageId = -1;
		doorFound = false;

		doorLocked = false;

		// Scale 50 gives half sizes of a quarter of the cell; configure calls setScale again with
		// its own value.
		setScale(50);

		animTick = 0;

		freezeTimer = 0;

		facing = 2;

		// Mode 1 keeps up to 8 sprite slots; mode 0 keeps the trail instead.
		if (mode == 1) {
			targets = new int[8];
		} else if (mode == 0) {
			trail = new byte[trailSize];
		}

		index = 0;
		active = true;
	}

	/**
	 * Half sizes are cellWidth * scale / 200 pixels, stored as fixed point. halfWidth >> 15 is the
	 * full width in pixels, divided into tiles rounding up with a floor of 1: width 40 with
	 * tileSize 16 gives 2 then 3; width 8 gives 0, raised to 1, then 2 because of the remainder.
	 */
	private void setScale(int scale) {
		halfWidth = cellWidth * scale / 200;
		halfHeight = cellHeight * scale / 200;
		halfWidth <<= 16;
		halfHeight <<= 16;
		
		int sizeFixed = halfWidth >> 15;
		tileSpan = sizeFixed / DragonSword.tileSize;
		if (tileSpan == 0)
			tileSpan = 1;
		if (sizeFixed % DragonSword.tileSize != 0)
			tileSpan++;
	}

	/**
	 * Places the actor at pixel col * tileSize + PADDING and row * tileSize + PADDING, then builds
	 * its bounds, which depend on the new position.
	 */
	public void spawnAt(int uid, int spawnSlot, int col, int row) {
		state = 2;
		stateTimer = 0;
		chargeTimer = 0;
		attackLatch = false;
		fleeTimer = 0;
		this.uid = uid;
		this.spawnSlot = spawnSlot;
		setTilePos((col * DragonSword.tileSize + PADDING), (row * DragonSword.tileSize + PADDING));
		computeBounds();
	}

	/**
	 * Point 16/20 of a frame width right of x, where a type 2 actor keeps its idle sprite.
	 */
	private int getEyeX() {
		return x + (cellWidth << 16) * 16 / 20;
	}

	private int getEyeY() {
		return y - cellHeight * 56173;
	}

	/**
	 * Launch point for type 7: 16/26 of a frame width ahead when facing right, 10/26 behind
	 * otherwise, and 4/5 of the height above y.
	 */
	private int getHitboxX() {
		if (facingRight) {
			return x + (cellWidth << 16) * 16 / 26;
		}
		return x - (cellWidth << 16) * 10 / 26;
	}

	private int getHitboxY() {
		return y - (cellHeight << 16) * 4 / 5;
	}

	/**
	 * Speed is 3 by default, 0 once the stage is cleared, and the given speed in gameMode 1, which
	 * is also the only place baseSpeed is set; resetState copies baseSpeed back into speed.
	 */
	public void configure(int _speed, int spriteId, int health, int aiMode,
			int range, int behavior, int reach, int damage, int baseAngle,
			int attackInterval, int ammo, int targetCount, int spriteType,
			int projectileSpeed, int scale, int spawnIndex) {

		speed = 3;
		cooldown = 0;

		if (DragonSword.isStageCleared(DragonSword.currentStage)) {
			speed = 0;
		}

		if (DragonSword.gameMode == 1) {
			speed = _speed;
			baseSpeed = _speed;
		}

		this.spawnIndex = spawnIndex;
		this.spriteId = spriteId;
		this.health = health;
		maxHealth = this.health;

		this.range = range;
		this.aiMode = aiMode;
		this.behavior = behavior;
		this.baseAngle = baseAngle;
		angle = this.baseAngle + (DragonSword.random() & 2047) - 1024;

		this.attackInterval = attackInterval;

		index = 0;
		wantsAttack = false;

		this.targetCount = targetCount;
		// targets holds 8 entries, so targetCount plus the ammo count for behaviour 2 has to stay
		// within 8.
		if (targetCount > 0) {
			// spread the orbiting sprites evenly around the circle
			int spacing = 16384 / targetCount;

			// Phases are spacing * t: with targetCount 4 the orbiters start at 0, 4096, 8192 and
			// 12288.
			for (int t = 0; t < targetCount; t++) {
				targets[index] = Sprites.allocate(10);
				int slotId = targets[index];
				Sprites.speed[slotId] = projectileSpeed;
				Sprites.elapsed[slotId] = spacing * t;
				index++;
			}
		}

		// Ammo sprites follow the orbiters in targets, and every allocated sprite takes spriteId
		// as its damage byte.
		if (behavior == 2) {
			for (int n = 0; n < ammo; n++) {
				targets[index++] = Sprites.allocate(spriteType);
			}
			for (int n = 0; n < index; n++) {
				Sprites.damage[targets[n]] = (byte) this.spriteId;
			}
		}

		// waitTimer starts at baseAngle, while angle lies within 1024 of it, so detection can
		// start almost at once.
		if (this.aiMode == 0) {
			waitTimer = baseAngle;
		}

		this.reach = reach * (DragonSword.tileSize << 14);
		this.damage = damage;

		setScale(scale);

		retargetTimer = 1000;

		stopMoving();
		// Runs the per-type step once with zero elapsed time; for the sway types this sets the
		// first lift.
		actByType(0);
	}

	/**
	 * Bounds are three tiles either side of the current tile; goal is set to the current spot, so
	 * an aiMode 0 actor finds it reached and replan picks a fresh destination.
	 */
	public void computeBounds() {

		int col = toTile(x);
		int row = toTileY(y);

		minTileX = col - 3;
		maxTileX = col + 3;
		minTileY = row - 3;
		maxTileY = row + 3;

		goalX = x;
		goalY = y;

		if (DragonSword.gameMode == 1) {
			minTileX = 1;
			minTileY = 3;
			maxTileX = DragonSword.mapWidth - 2;
			maxTileY = DragonSword.mapHeight - 2;
		}

		replan();
	}

	/**
	 * Also moves the goal to the new spot, so movement does not continue toward an old
	 * destination; nextX and nextY are left as they were.
	 */
	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		goalX = this.x;
		goalY = this.y;
	}

	/**
	 * Picks a random tile inside the bounds, then shifts it sideways to the nearest run of
	 * tileSpan open tiles. In quadrant mode the bounds are split at their centre and the target
	 * quadrant always differs from the hero's: on the hero's other left/right side the actor keeps
	 * its column half and swaps row half, else on the hero's other top/bottom side it keeps its
	 * row half and swaps column half, and in the hero's own quadrant it swaps one or both halves
	 * at random. A span of zero raises ArithmeticException from %, which callers catch and log.
	 */
	public void findDestination() throws Exception {
		int spanX = maxTileX - minTileX;
		int spanY = maxTileY - minTileY;

		int tileOffsetX = 0;
		int tileOffsetY = 0;

		int targetX;
		int targetY;

		if (aiMode != 0 && DragonSword.gameMode != 0) {
			int dirX = 0;
			int dirY = 0;

			int halfSpanX = spanX >> 1;
			int halfSpanY = spanY >> 1;

			int heroRight = 0;
			int heroDown = 0;

			int centerX = (minTileX + halfSpanX) * (DragonSword.tileSize << 16);
			int centerY = (minTileY + halfSpanY) * (DragonSword.tileSize << 16);

			Monster hero = DragonSword.hero;
			if (hero.x > centerX) {
				heroRight = 1;
			}
			if (hero.y > centerY) {
				heroDown = 1;
			}

			int selfRight = 0;
			int selfDown = 0;

			if (x > centerX) {
				selfRight = 1;
			}
			if (y > centerY) {
				selfDown = 1;
			}

			int leftDir = -selfRight + 1;
			int upDir = -selfDown + 1;

			if (selfRight != heroRight) {
				dirX = selfRight;
				dirY = upDir;
			} else if (selfDown != heroDown) {
				dirY = selfDown;
				dirX = leftDir;
			} else {
				int coin = 0;
				if (0 == (DragonSword.random() & 1)) {
					coin = 1;
					dirX = leftDir;
				}
				if (0 == (DragonSword.random() & 1)) {
					coin = 1;
					dirY = upDir;
				}
				if (coin == 0) {
					if (0 == (DragonSword.random() & 1)) {
						dirX = leftDir;
					} else {
						dirY = upDir;
					}
				}

			}

			// Offsets stay inside one half, so the target lands in the chosen quadrant.
			int offX = DragonSword.random() % halfSpanX;
			int offY = DragonSword.random() % halfSpanY;

			int spreadX = offX + (halfSpanX * dirX);
			int spreadY = offY + (halfSpanY * dirY);

			targetX = spreadX + minTileX;
			targetY = spreadY + minTileY;
		} else {

			targetX = (DragonSword.random() % spanX) + minTileX;
			targetY = (DragonSword.random() % spanY) + minTileY;
		}

		byte[] map = DragonSword.tileMap;
		int cols = DragonSword.mapWidth;

		int edge = 0;

		if (targetY >= 0 && targetX >= 0 && targetX < cols
				&& targetY < DragonSword.mapHeight) {
			int idx = targetY * cols + targetX;

			int done = 0;
			int run = 0;

			int cursor = idx;
			// First scan goes left from the target and stops at the first solid tile; tileSpan
			// open tiles in a row end the scan with the run's leftmost column.
			for (int sx = targetX; sx >= 0 && done == 0; --sx) {
				if (getTerrain(map[cursor]) == 0) {
					run++;
					if (run == tileSpan) {
						targetX = sx;
						done = 1;
						edge = 2;
					}
				} else {
					sx = -1;
				}
				--cursor;
			}

			if (done == 0) {
				int run2 = 0;
				int cursor2 = idx;
				// Rightward scan from the same tile, run only when the left one failed; it ends on
				// the run's rightmost column.
				for (int sx = targetX; sx < cols && done == 0; ++sx) {
					if (getTerrain(map[cursor2]) == 0) {
						run2++;
						if (run2 == tileSpan) {
							targetX = sx;
							done = 1;
							edge = 1;
						}
					} else {
						sx = 10000;
					}
					++cursor2;
				}
			}

			// Fleeing actors in gameMode 1 retry both directions, now resetting the count at a
			// solid tile instead of stopping, so space beyond a wall can be found.
			if (done == 0 && DragonSword.gameMode == 1
					&& aiMode == 3) {
				int run3 = idx;
				int run3Count = 0;
				for (int sx = targetX; sx >= 0 && done == 0; --sx) {
					if (getTerrain(map[run3]) == 0) {
						run3Count++;
						if (run3Count == tileSpan) {
							targetX = sx;
							done = 1;
							edge = 2;
						}
					} else {
						run3Count = 0;
					}
					--run3;
				}
				if (done == 0) {
					int run4 = 0;
					int cursor4 = idx;
					for (int sx = targetX; sx < cols && done == 0; ++sx) {
						if (getTerrain(map[cursor4]) == 0) {
							run4++;
							if (run4 == tileSpan) {
								targetX = sx;
								done = 1;
								edge = 1;
							}
						} else {
							run4 = 0;
						}
						++cursor4;
					}
				}
			}
		}

		// Target row centre in fixed point; the x value depends on which scan succeeded.
		int targetPosY = (targetY * (DragonSword.tileSize << 16)) + (DragonSword.tileSize << 15);
		int targetPosX = targetX * (DragonSword.tileSize << 16);

		int newX;
		// No run: tile centre. Left scan (edge 2): the body's left edge sits on the run's left
		// column edge. Right scan (edge 1): targetPosX + tile - halfWidth, so the right edge sits
		// on the run's right column edge.
		if (edge == 0) {
			newX = targetPosX + (DragonSword.tileSize << 15);

		} else if (edge == 2) {
			newX = targetPosX + halfWidth;
		} else {
			newX = targetPosX - (halfWidth - (DragonSword.tileSize << 16));

		}

		destFound = true;

		// A fleeing aiMode 3 actor jumps straight to the destination; cornered makes isFleeing
		// false, so this happens once per flee.
		if (aiMode == 3 && isFleeing()) {
			x = newX;
			y = targetPosY;
			cornered = true;
		}

		setGoal(newX, targetPosY);
	}

	/**
	 * Frees the lock and sets a 2000 ms recovery during which takeDamage and alertAlly ignore
	 * contacts.
	 */
	public void clearLock() {
		lockedBy = -1;
		cooldown = 2000;
	}

	public boolean isRecovering() {
		return cooldown >= 0;
	}

	public void stopMoving() {
		for (int d = 0; d < 9; ++d) {
			moving[d] = false;
		}
	}

	/**
	 * Returns the lowest set direction, or -1 when none is set or the array was released.
	 */
	public int getMoveDir() {
		if (moving == null)
			return -1;

		int dir = -1;

		for (int d = 0; d < 9; ++d) {
			if (moving[d]) {
				dir = d;
				break;
			}
		}

		return dir;
	}

	/**
	 * Flags add up, so callers clear them with stopMoving first. Facing follows the priority 3, 0,
	 * 1, 2, and facingRight changes only for directions 3 and 1.
	 */
	public void setMoving(int direction) {
		moving[direction] = true;
		if (moving[3]) {
			facingRight = false;
			facing = 0;
		} else if (moving[0]) {
			facing = 1;
		} else if (moving[1]) {
			facingRight = true;
			facing = 3;
		} else if (moving[2]) {
			facing = 2;
		}
	}

	public int getAction() {
		return computeAction();
	}

	/**
	 * Returns a frame index into the sheet; bit 256 marks the right-facing or mirrored set.
	 * Walking frames come from sub = (animTick * 569 >> 16) & 3, mapped 0 to +1, 1 to +0, 2 to +2,
	 * 3 to +0: animTick 230 gives 130870 >> 16 = 1, the base frame.
	 */
	public int computeAction() {

		int action = 0;

		if (mode == 0) {

			if (DragonSword.cutsceneTimer > 0) {

				action = 15;
			} else if (DragonSword.warpTimer > 0) {
				action = 12;

				// During a warp the frame is 12 until the warp timer drops below 1500 or the actor
				// already faces down, after which it is forced to face down with frame 15.
				if (facing == 2 || DragonSword.warpTimer < 1500) {
					facing = 2;
					action = 15;
				}
			} else if (!isAlive()) {

				action = 18;

				if (freezeTimer > 1333) {
					action = 18;
				}
			} else {

				// Hit-stun frames are base + 4, switching to + 5 in the last 150 ms; for facing 3
				// the base is 256.
				if (stunTimer != 0 && slowed) {
					int sub = 4;
					if (stunTimer < 150) {
						sub = 5;
					}

					if (facing == 3) {
						action = 256 + sub;
					} else {
						action = facing * 6 + sub;
					}

				} else {

					if (facing == 3) {
						action = 256;
					} else {
						action = facing * 6;
					}

					if (hasMoved()) {
						int sub = (animTick * 569 >> 16) & 3;

						if (sub == 0) {
							action++;
						} else if (sub == 2) {
							action += 2;
						}
					}
				}
			}
		}

		else if (mode == 1) {

			if (type == 0 || type == 2) {
				action = 0;

				if (hasMoved()) {
					int sub = (animTick * 569 >> 16) & 3;

					if (sub == 0) {
						action = 1;
					} else if (sub == 2) {
						action = 2;
					}
				}

				// Type 0 wind-up: with range 600, stateTimer 450 passes 2/3 of range and gives
				// frame 3, and beyond 600 gives 4.
				if (type == 0) {
					if (stateTimer > range) {
						action = 4;
					} else if (stateTimer > (range * 2) / 3) {
						action = 3;
					}
				} else {
					if (stateTimer > range) {
						action = 6;
					} else if (stateTimer > range / 2) {
						action = 5;
					}
				}

				if (facingRight) {
					action |= 256;
				}
			}

			else if (type == 12) {

				action = 0;

				if (state == 3) {
					if (holdingTarget) {
						action = 3 + Math.abs(stateTimer / 100) % 3;
					} else {
						action = 6 + ((stateTimer >> 7) & 1);
					}
				} else {
					// Shifting by 17 instead of 16 makes type 12 step its frames at half the
					// walking rate.
					int sub = (animTick * 569 >> 17) & 3;

					if (sub == 0) {
						action++;
					} else if (sub == 2) {
						action += 2;
					}
				}

				if (facingRight) {
					action |= 256;
				}
			}

			else if (type == 8) {

				action = 0;

				if (hasMoved()) {
					action = (DragonSword.frameTime >> 7) % 3;
				}
			}

			else if (type == 7) {

				action = 0;

				int sub = (animTick * 569 >> 16) & 3;

				if (sub == 0) {
					action++;
				} else if (sub == 2) {
					action += 2;
				}

				// Type 7 wind-up frames by quarter of range: past 1/4 gives 3, past 1/2 gives 4,
				// past 3/4 gives 5 and past range 3 again.
				if (stateTimer > range) {
					action = 3;
				} else if (stateTimer > range * 3 / 4) {
					action = 5;
				} else if (stateTimer > (range >> 1)) {
					action = 4;
				} else if (stateTimer > (range >> 2)) {
					action = 3;
				}

				if (facingRight) {
					action |= 256;
				}
			}

			else if (type == 1) {

				action = 1;

				if (state == 3) {
					action = 2;
					// Type 1 jump: the last third of chaseTotal shows frame 3, the part past range
					// alternates 0 and 1 as chaseDist grows, and the wind-up shows 2.
					if (chaseDist > ((chaseTotal << 1) / 3)) {
						action = 3;
					} else if (chaseDist > range) {

						action = 0 + ((chaseDist * 409 >> 16) & 1);
					}
				}

				else if (hasMoved()) {
					int sub = (animTick * 569 >> 17) & 3;

					if (sub == 0) {
						action = 0;
					} else if (sub == 2) {
						action = 2;
					}
				}

				if (facingRight) {
					action |= 256;
				}

			}

			else if (type == 5) {
				action = 0;

				if (hasMoved()) {
					int sub = (animTick * 569 >> 16) & 3;

					if (sub == 0) {
						action++;
					} else if (sub == 2) {
						action += 2;
					}
				}

				if (stateTimer > range) {
					action = 4 + ((animTick >> 7) & 1);
				} else if (stateTimer > (range >> 1)) {
					action = 3 + ((animTick >> 8) & 1);
				}

				if (facingRight) {
					action |= 256;
				}
			}

			if (type == 3) {

				// Frozen actors of types 3, 9, 10 and 11 return frame 0 without the facing bit.
				if (freezeTimer > 0) {
					return 0;
				}

				if (state == 3) {
					action = 2;
				} else {
					action = 0 + ((DragonSword.frameTime >> 7) & 1);
				}

				if (facingRight) {
					action |= 256;
				}
			}

			else if (type == 9) {
				if (freezeTimer > 0) {
					return 0;
				}

				if (stateTimer > (range >> 1)) {

					action = 2 + ((DragonSword.frameTime >> 8) & 1);
				} else if (hasMoved()) {
					action = 0 + ((DragonSword.frameTime >> 7) & 1);
				}

				if (facingRight) {
					action |= 256;
				}
			}

			else if (type == 10 || type == 11) {

				if (freezeTimer > 0) {
					return 0;
				}

				// A fleeTimer in 1..1000 plays frames 4, 5, 6, 7, 6, 5, 4 as it counts down, ahead
				// of the wind-up frames.
				if (fleeTimer > 0 && fleeTimer <= 1000) {
					if (fleeTimer > 833) {
						action = 4;
					} else if (fleeTimer > 666) {
						action = 5;
					} else if (fleeTimer > 550) {
						action = 6;
					} else if (fleeTimer > 450) {

						action = 7;
					} else if (fleeTimer > 333) {
						action = 6;
					} else if (fleeTimer > 166) {
						action = 5;
					} else {
						action = 4;
					}
				} else if (stateTimer > (range >> 1)) {

					action = 2;

					if (stateTimer > range) {

						action = 3;
					}

				} else {
					action = 0 + ((DragonSword.frameTime >> 8) & 1);
				}
			}

			else if (type == 6) {

				action = 0;

				if (hasMoved()) {
					int sub = (animTick * 569 >> 16) & 3;

					if (sub == 0) {
						action++;
					} else if (sub == 2) {
						action += 2;
					}
				}

				if (state == 3) {

					action = 3;

					if (stateTimer > range) {
						action = 5;
					} else if (stateTimer > (range * 3) / 5) {
						action = 4;
					}
				}

				if (facingRight) {
					action |= 256;
				}

			}

			else if (type == 4) {
				action = 0 + ((animTick >> 8) & 1);

				if (state == 3) {
					action = 3;
					if (stateTimer > (range >> 1)) {
						action = 4;
					}
				} else if (hasMoved()) {
					action = 1 + ((animTick >> 8) & 1);

				}

				if (facingRight) {
					action |= 256;
				}
			}
		}

		else if (mode == 2) {
			// Mode 2 uses the type itself as the frame for types below 10 and frame 0 otherwise.
			if (type < 10) {
				action = type;
			}
		}

		return action;
	}

	/**
	 * Out-of-range row or column gives 0; otherwise tileX minus the table entry.
	 */
	public int getZoneHeight(int row, int col) {

		if (row > (animFrames.length - 1) || row < 0) {
			return 0;
		}

		if (col > (animFrames[row].length - 1) || col < 0) {
			return 0;
		}

		return tileX - animFrames[row][col];
	}

	/**
	 * Pixel y less the full frame height and the lift, with a small extra for mode 0 and for type
	 * 12.
	 */
	public int getBottomY() {
		if (mode == 0) {
			return (tileY - cellHeight - offsetY) + 3;
		} else if (mode == 1 && type == 12) {
			return (tileY - cellHeight - offsetY) + 4;
		} else {
			return tileY - cellHeight - offsetY;
		}
	}

	/**
	 * Divides a 16.16 value by the fixed-point tile size; Java division truncates toward zero, so
	 * a small negative value maps to column 0.
	 */
	public static int toTile(int val) {
		return val / (DragonSword.tileSize << 16);
	}

	public static int toTileY(int val) {
		return val / (DragonSword.tileSize << 16);
	}

	/**
	 * Returns the ms of stun actually used this frame: stunTimer 300 with dt 80 gives 80,
	 * stunTimer 50 with dt 80 gives 50 and ends the stun. When a mode 1 actor with non-zero
	 * behaviour leaves stun it picks a new path.
	 */
	private int tickStun(int dt) {
		int used = 0;
		if (stunTimer > 0) {
			used = stunTimer;
			stunTimer -= dt;
			if (stunTimer < 0) {
				stunTimer = 0;
				if (mode == 1 && behavior != 0) {
					replan();
				}
			} else {
				used -= stunTimer;
			}

		}
		return used;
	}

	/**
	 * flashTimer and cooldown count down even while a mode 1 actor is paused; the pause return
	 * comes before the prev snapshot, so hasMoved still compares with the last frame.
	 */
	public void update(int dt, byte[] t) {
		int bounce = 0;
		int moveX = 0;
		int moveY = 0;

		flashTimer -= dt;
		cooldown -= dt;

		if (mode == 1 && DragonSword.pauseTimer > 0) {
			return;
		}

		prevX = x;
		prevY = y;
		prevOffsetFixed = offsetFixed;

		if (freezeTimer <= 0) {

			// Only one axis moves per update, chosen in the order up, down, left, right.
			if (moving[0]) {
				moved = true;
				moveY = -speed * 272;
			} else if (moving[2]) {
				moved = true;
				moveY = speed * 272;
			} else if (moving[3]) {
				moved = true;
				moveX = -speed * 272;
			} else if (moving[1]) {
				moved = true;
				moveX = speed * 272;
			}

			x += (moveX * dt);
			y += (moveY * dt);
		}

		// Knockback adds the stun time used times knockX/knockY, and its velocity is added to
		// moveX/moveY so clampToBounds can turn an overshoot back into ms.
		int slide = tickStun(dt);
		if (slide > 0) {

			moveX += knockX;
			moveY += knockY;

			x += (slide * knockX);
			y += (slide * knockY);
		}

		// Attack timeline: stateTimer runs from beginAttack; at range the attack fires once
		// (behaviour 0 lunges, behaviour 2 shoots when idleTimer allows, behaviour 1 replans
		// except type 1), and after the latch the state ends at 3/4 of angle for behaviour 1 or at
		// 1.5 * range otherwise.
		if (mode == 1 && state == 3 && freezeTimer <= 0) {

			stateTimer += dt;
			idleTimer -= dt;

			if (stateTimer >= range) {
				if (!attackLatch) {
					if (behavior == 0) {
						attackLatch = true;

						startChase(DragonSword.hero);
					} else if (behavior == 2 && idleTimer <= 0) {
						attackPlayer();

						if (holdingTarget) {
							idleTimer = 1000;
						} else {
							idleTimer = attackInterval;
						}
					} else if (behavior == 1) {

						if (type != 1) {
							attackLatch = true;
							replan();
						}
					}
				} else if (type != 2 && type != 8) {
					if (behavior == 1) {
						if (type != 1) {
							if (stateTimer >= angle - (angle >> 2)) {
								resetState();
								if (type == 5) {
									aiMode = 2;
									stopMoving();
								}
							}
						}
					} else if (stateTimer >= range + (range >> 1)) {
						resetState();
						if (behavior == 0) {
							if (type == 0) {

								try {
									findDestination();
								} catch (Exception ex) {
									System.out
											.println("findDestination_monsters Exception!!");
								}
							} else {
								replan();
							}
						} else if (aiMode == 3) {
							try {
								findDestination();
							} catch (Exception ex) {
								System.out
										.println("findDestination_monsters Exception!!");
							}
							// fleeTimer starts at angle - 1000 ms; isFleeing is true once it falls
							// below 500 and while it is above 0, and actByType counts it down.
							fleeTimer = angle - 1000;
							cornered = false;
						} else {
							try {
								findDestination();
							} catch (Exception ex) {
								System.out
										.println("findDestination_monsters Exception!!");
							}
						}
					}
				}
			}
		}

		if (hasMoved()) {

			int cols = DragonSword.mapWidth;
			int rows = DragonSword.mapHeight;

			if (mode == 1) {
				// Returns ms left over when a waypoint was passed, so the rest of the frame can be
				// spent on the next leg.
				bounce = clampToBounds(moveX, moveY);

				// The else-if chain corrects only the first bound broken, in the order y < 0, x <
				// 0, y past the last row, x past the last column.
				if (y < 0) {
					y = 0;
				} else if (x < 0) {
					x = 0;
				} else {
					int maxY = rows * (DragonSword.tileSize << 16);
					if (y >= maxY) {
						y = maxY - 1;
					} else {
						int maxX = cols * (DragonSword.tileSize << 16);
						if (x >= maxX) {
							x = maxX - 1;
						}
					}
				}

				if (offsetFixed < 0) {
					offsetFixed = 0;
				}
			} else {

				if (DragonSword.gameMode == 1
						&& !moving[2]) {
					int maxY = rows * (DragonSword.tileSize << 16);

					if (y >= maxY) {
						y = maxY - 1;
					}
				}
			}

			animTick += dt;

			// Sweeps the path from prev to the new position, which can move x and y back out of
			// solid tiles and start detours, before the integer copies below are refreshed.
			moveAlongPath(t, cols, rows);

			tileX = x >> 16;
			tileY = y >> 16;
			offsetY = offsetFixed >> 16;

			// spend the time left over after reaching a waypoint
			if (bounce > 0) {
				// The recursive update adds bounce to animTick again, so it is taken off here
				// first; the nested call takes its own prev snapshot.
				animTick -= bounce;
				update(bounce, t);
			}

		} else if (mode == 1 && freezeTimer <= 0) {

			// Standing still makes animTick count down from 0, and after 1000 ms of idling outside
			// an attack the actor picks a new path.
			if (animTick > 0) {
				animTick = 0;
			}

			animTick -= dt;

			if (animTick < -1000 && state != 3) {
				animTick = 0;
				replan();
			}

			// Runs contact and detection checks at the current spot, since moveAlongPath is not
			// called while standing.
			moveWithCollision(x, y, offsetFixed);

		}
	}

	/**
	 * Returns to wandering: speed back to baseSpeed, new random angle, and hitCount starts at
	 * targetCount, so only the ammo sprites are left before attackPlayer latches the next attack.
	 */
	public void resetState() {

		hitCount = targetCount;
		speed = baseSpeed;
		waitTimer = 0;

		state = 2;

		attackLatch = false;
		stateTimer = 0;

		angle = baseAngle + (DragonSword.random() & 2047) - 1024;

	}

	/**
	 * Per-type step run after update each tick. Type 8 reappears on its sprite once it is idle
	 * after range and marks that with stateTimer 100000, then resets range / 2 later, e.g. range
	 * 800 resets at 100400. Type 2 keeps its idle sprite at the eye point and resets after range.
	 */
	private void actByType(int dt) {

		if (type == 8) {
			int idx = targets[0];
			byte st = Sprites.state[idx];

			if (stateTimer > range && stateTimer < 100000
					&& st == 0) {

				setTilePos(Sprites.coarseX[idx],
						Sprites.coarseY[idx] + (cellHeight >> 1));
				active = true;
				stateTimer = 100000;
			} else if (stateTimer > 100000 + (range >> 1)) {

				resetState();
				replan();
			}
		} else if (type == 2) {
			int idx = targets[0];

			if (Sprites.state[idx] == 0) {
				Sprites.setPosition(getEyeX(), getEyeY(), idx);

				if (stateTimer >= range) {

					resetState();
					replan();
				}
			}
		} else if (type == 1) {

			// Drops by 5 * dt, so the 1200 set by markLastTile lasts 240 ms of ticks.
			lostSightTimer -= dt * 5;

			if (state == 3) {
				int startX = startTileX;
				int startY = startTileY;

				// The jump only starts once range ms have passed; position and lift then follow
				// (chaseDist - range) / (chaseTotal - range), with DragonSword.sinFixed given that
				// progress scaled to 0..256.
				int dist = chaseDist - range;
				int total = chaseTotal - range;

				if (dist > 0) {
					startX += stepX * dist / total;
					startY += stepY * dist / total;
					// jump arc
					offsetFixed = DragonSword.sinFixed(((dist << 8) / total))
							* (cellHeight << 2);

					offsetY = (offsetFixed) >> 16;
				}

				tileX = startX;
				tileY = startY;
				x = startX << 16;
				y = startY << 16;

				chaseDist += dt;

				// On landing the actor snaps to the landing pixel, clears the lift and opens the
				// window checked below.
				if (chaseDist >= chaseTotal) {

					tileX = targetTileX;
					tileY = targetTileY;
					x = targetTileX << 16;
					y = targetTileY << 16;

					stopMoving();
					resetState();
					markLastTile();
					offsetFixed = 0;
					offsetY = 0;

				}

				final Monster hero = DragonSword.hero;
				// A live hero within 31 pixels of the landing tile on both axes while the window
				// is open is frozen for 2080 ms and stopped.
				if (lostSightTimer > 0 && hero.isAlive()
						&& Math.abs(lastTileX - hero.tileX) < 31
						&& Math.abs(lastTileY - hero.tileY) < 31) {
					hero.freezeTimer = 2080;

					hero.stopMoving();
				}
			}
		} else if (type == 5) {

			// Type 5 is raised by cellHeight / 16 once the wind-up passes range, and flat
			// otherwise.
			offsetY = 0;
			offsetFixed = 0;

			if (stateTimer > range) {
				offsetY = cellHeight >> 4;
				offsetFixed = offsetY << 16;

			}
		} else if (aiMode == 3) {

			if (state != 3 && fleeTimer > 0) {

				// In the last 1000 ms of fleeTimer the actor stands still; while isFleeing holds
				// it jumps to a fresh destination.
				if (fleeTimer <= 1000) {
					stopMoving();
				}

				if (isFleeing()) {
					try {
						findDestination();
					} catch (Exception ex) {
						System.out.println("findDestination_monsters Exception!!");
					}
				}

				fleeTimer -= dt;
			}
		}

		// These types bob by updateSway instead of using a fixed lift.
		if (type == 3 || type == 8 || type == 9 || type == 10
				|| type == 11) {
			updateSway(1);
		}
	}

	private void markLastTile() {
		lostSightTimer = 1200;
		lastTileX = tileX;
		lastTileY = tileY;
	}

	/**
	 * Item records are 6 bytes: column, row, kind and at offset 5 the progress needed; itemFlags
	 * holds 6 per stage. The box is 22 pixels square, or 14 by 18 for kinds 5 and up, centred in
	 * the tile, and the position must be strictly inside. Kind 2 is skipped once inventory[2]
	 * reaches 5. The first new item found sets targetIndex.
	 */
	private void checkItemPickup() {
		for (int idx = 0; idx < DragonSword.itemCount; ++idx) {

			if (DragonSword.itemFlags[DragonSword.currentStage * 6 + idx] == 1) {
				if (DragonSword.items[idx * 6 + 5]
						<= DragonSword.progress) {

					byte kind = DragonSword.items[idx * 6 + 2];

					int width = 22 << 16;
					int height = 22 << 16;

					if (kind >= 5) {
						width = 14 << 16;
						height = 18 << 16;
					}

					int left = DragonSword.items[idx * 6 + 0]
							* (DragonSword.tileSize << 16) + (((DragonSword.tileSize << 16)
							- width) >> 1);

					int top = DragonSword.items[idx * 6 + 1]
							* (DragonSword.tileSize << 16) + (((DragonSword.tileSize << 16)
							- height) >> 1);

					if ((x < left + width) && (x > left)
							&& (y < top + height) && (y > top)) {

						if (targetIndex != idx) {
							if (DragonSword.items[idx * 6 + 2] != 2
									|| DragonSword.inventory[2] < 5) { 

								targetIndex = idx;
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Trigger records are 10 bytes: active flag, column, row, width, height, message id, lowest
	 * and highest level, fire flag, and a flag that switches the level to the stage's own
	 * progress. The tile under tileX/tileY must fall inside the rectangle; the first match sets
	 * messageId and marks the record -1 so it fires once.
	 */
	private void checkTriggers() {

		int base = 0;
		int tileCol = tileX / DragonSword.tileSize;
		int tileRow = tileY / DragonSword.tileSize;

		byte[] entries = DragonSword.triggers;
		int count = entries.length / 10;

		for (int e = 0; e < count; e++) {

			boolean flag = true;
			int level = DragonSword.progress;

			byte minLevel = entries[base + 6];
			byte maxLevel = entries[base + 7];

			if (entries[base + 9]
					== 1) {

				flag = false;
				// Stage-progress triggers pass false to fireTrigger, the others true.
				level = DragonSword.stageProgress[DragonSword.currentStage];
			}

			if (entries[base] == 1) {
				if (level >= minLevel && level <= maxLevel) {

					//unpack fields 
					byte px = entries[base + 1];
					byte py = entries[base + 2];
					byte pw = entries[base + 3];
					byte ph = entries[base + 4];

					//trigger region check 
					if (tileCol >= px && tileCol < (px + pw)
							&& tileRow >= py && tileRow < (py + ph)) {

						messageId = entries[base + 5] & 255;

						entries[base] = -1;

						if (entries[base + 8]
								== 1) {

							DragonSword.fireTrigger(flag);
						}
						return;
					}
				}
			}

			base += 10;
		}
	}

	public boolean isFleeing() {
		return (!cornered && fleeTimer < 500 && fleeTimer > 0);
	}

	/**
	 * A waypoint counts as reached when x crossed nextX since prevX, otherwise when y crossed
	 * nextY. The overshoot is turned into ms: 2000 units past at 816 units per ms gives 2.
	 * Position snaps to the waypoint, then the actor either pauses at random or takes the next
	 * step.
	 */
	int clampToBounds(int dx, int dy) {

		int bounce = 0;

		if ((prevX < nextX && x >= nextX) || (prevX > nextX && x <= nextX)) {

			if (dx != 0) {
				bounce = Math.abs((x - nextX) / dx);
			}

			x = nextX;

			if (!tryRandomRetarget()) {
				stepTowardGoal();
			}
		}

		else if ((prevY > nextY && y <= nextY)
				|| (prevY < nextY && y >= nextY)) {

			if (dy != 0) {
				bounce = Math.abs((y - nextY) / dy);
			}

			y = nextY;

			if (!tryRandomRetarget()) {
				stepTowardGoal();
			}
		}

		return bounce;
	}

	/**
	 * In gameMode 0 half of the waypoint arrivals stop the actor, with retargetTimer set to 1000
	 * plus random() % 1000 before tick picks a new destination.
	 */
	private boolean tryRandomRetarget() {

		if (DragonSword.gameMode == 0) {
			if (0 == (DragonSword.random() & 1)) {
				retargetTimer = 1000 + (DragonSword.random() % 1000);
				stopMoving();
				return true;
			}
		}

		return false;
	}

	/**
	 * Another monster with a different uid closer than the fixed threshold on both axes makes this
	 * one choose a new destination, at most once per tick because findDestination sets destFound.
	 */
	private boolean collidesWithOther() {

		if (!destFound) {

			int count = DragonSword.monsterCount;

			for (int idx = 0; idx < count; idx++) {

				final Monster other = DragonSword.monsters[idx];

				if (uid != other.uid && (Math.abs(x - other.x) < 278528)
						&& (Math.abs(y - other.y) < 278528)) {

					try {
						findDestination();
					} catch (Exception ex) {
						System.out.println("findDestination_monsters Exception!!");
					}
					return true;
				}
			}

			return false;
		}

		return false;
	}

	private boolean checkCollision() {

		boolean hit = false;

		if (mode == 1) {
			hit = collidesWithOther();
		}

		return hit;
	}

	/**
	 * Chooses the axis with the larger distance to the goal and moves one tile toward it: e.g.
	 * with tileSize 16 and x in column 5, a move right sets nextX to 5 * 16 + 24 = 104 pixels, the
	 * centre of column 6, clamped to goalX. A step that would leave the bounds picks a new
	 * destination instead. Only the x waypoint is clamped to the goal.
	 */
	private void stepTowardGoal() {

		if (checkCollision()) {
			return;
		}

		if (x == goalX && y == goalY) {
			replan();
			return;
		}

		stopMoving();

		if (!pathing) {

			int dxGoal = goalX - x;
			int dyGoal = goalY - y;

			if (Math.abs(dxGoal) > Math.abs(dyGoal)) {

				this.nextX = toTile(x);
				int tileNextX = this.nextX;

				if (dxGoal > 0) {

					if ((tileNextX + 1) > maxTileX) {
						try {
							findDestination();
						} catch (Exception ex) {
							System.out
									.println("setNextStep_monsters: findDestination_monsters Exception!!");
						}
					} else {
						setMoving(1);

						this.nextX *= (DragonSword.tileSize << 16);

						this.nextX += ((DragonSword.tileSize << 16) + (DragonSword.tileSize << 15));

						if (this.nextX > goalX) {
							this.nextX = goalX;
						}
					}
				} else {

					if ((tileNextX - 1) < minTileX) {
						try {
							findDestination();
						} catch (Exception ex) {
							System.out
									.println("walk_monsters: findDestination_monsters Exception!!");
						}
					} else {

						setMoving(3);

						this.nextX *= (DragonSword.tileSize << 16);
						this.nextX -= (DragonSword.tileSize << 15);

						if (this.nextX < goalX) {

							this.nextX = goalX;
						}
					}
				}

			} else if (dyGoal != 0) {

				nextY = toTileY(y);
				int tileNextY = nextY;

				if (dyGoal > 0) {

					if ((tileNextY + 1) > maxTileY) {
						try {
							findDestination();
						} catch (Exception ex) {
							System.out
									.println("findDestination_monsters Exception!!");
						}
					} else {
						setMoving(2);

						nextY *= (DragonSword.tileSize << 16);
						nextY += ((DragonSword.tileSize << 16) + (DragonSword.tileSize << 15));
					}
				} else {
					if ((tileNextY - 1) < minTileY) {
						try {
							findDestination();
						} catch (Exception ex) {
							System.out
									.println("findDestination_monsters Exception!!");
						}
					} else {
						setMoving(0);

						nextY *= (DragonSword.tileSize << 16);
						nextY -= (DragonSword.tileSize << 15);
					}
				}
			}
		} else {

			// After a detour, a vertical facing means the detour was vertical, so movement resumes
			// horizontally toward the goal column; otherwise it resumes vertically toward the
			// centre of the goal row.
			if ((facing == 2) || (facing == 1)) {
				this.nextX = toTile(goalX) * (DragonSword.tileSize << 16);

				if (goalX < x) {

					setMoving(3);

					this.nextX -= (((DragonSword.tileSize << 16) - halfWidth));

					if (this.nextX < goalX) {

						this.nextX = goalX;
					}
				} else {

					setMoving(1);
					this.nextX += (halfWidth << 1);

					if (this.nextX > goalX) {
						this.nextX = goalX;
					}
				}
			} else {

				nextY = toTileY(goalY) * (DragonSword.tileSize << 16);
				nextY += (DragonSword.tileSize << 15);

				if (nextY < y) {
					setMoving(0);

				} else {
					setMoving(2);

				}
			}
		}
	}

	/**
	 * Starts a detour: a different x means a horizontal move, otherwise vertical; a waypoint past
	 * the bounds is pulled back to the centre of the edge tile.
	 */
	private void setWaypoint(int wx, int wy) {
		stopMoving();

		this.nextX = wx;
		nextY = wy;

		pathing = true;

		if (wx != x) {

			if (wx < x) {

				if (this.nextX < (minTileX * (DragonSword.tileSize << 16))) {
					this.nextX = minTileX * (DragonSword.tileSize << 16) + (DragonSword.tileSize << 15);
				}

				setMoving(3);

			} else {
				if (this.nextX > ((maxTileX + 1) * (DragonSword.tileSize << 16))) {
					this.nextX = maxTileX * (DragonSword.tileSize << 16) + (DragonSword.tileSize << 15);
				}

				setMoving(1);

			}
		} else {

			if (wy < y) {
				if (nextY < (minTileY * (DragonSword.tileSize << 16))) {
					nextY = minTileY * (DragonSword.tileSize << 16) + (DragonSword.tileSize << 15);
				}
				setMoving(0);

			} else {
				if (nextY > ((maxTileY + 1) * (DragonSword.tileSize << 16))) {
					nextY = maxTileY * (DragonSword.tileSize << 16) + (DragonSword.tileSize << 15);
				}
				setMoving(2);

			}
		}
	}

	/**
	 * Clears the detour flag before stepping, so stepTowardGoal plans directly toward the new
	 * goal.
	 */
	private void setGoal(int gx, int gy) {

		pathing = false;

		this.goalX = gx;
		this.goalY = gy;

		stepTowardGoal();
	}

	/**
	 * Only in gameMode 1: sets the goal to the centre of the hero's tile and reports true, unless
	 * the actor already stands on that tile.
	 */
	private boolean realignToPlayer() {
		final Monster hero = DragonSword.hero;

		if (DragonSword.gameMode == 1) {

			int heroCol = toTile(hero.x);
			int heroRow = toTileY(hero.y);

			int selfCol = toTile(x);
			int selfRow = toTileY(y);

			if (selfCol != heroCol || selfRow != heroRow) {

				setGoal(heroCol * (DragonSword.tileSize << 16) + (DragonSword.tileSize << 15),
						heroRow * (DragonSword.tileSize << 16) + (DragonSword.tileSize << 15));

				return true;
			}
		}

		return false;
	}

	/**
	 * aiMode 0 follows the hero when possible and otherwise picks a new destination only once the
	 * current goal is reached; other aiModes always pick a new one.
	 */
	public void replan() {

		pathing = false;

		if (aiMode == 0) {

			if (!realignToPlayer() && (x == goalX && y == goalY)) {

				try {
					findDestination();
				} catch (Exception ex) {
					System.out
							.println("findNextPath_monsters(): findDestination_monsters Exception!!");
				}
			}
		} else {
			try {
				findDestination();
			} catch (Exception ex) {
				System.out
						.println("findNextPath_monsters(): findDestination_monsters Exception!!" + ex);
			}
		}
	}

	public void tick(int dt, byte[] tile) {

		if (mode == 0) {

			// moved is cleared before update so it reflects only this frame's input movement,
			// which moveWithCollision reads for contacts.
			freezeTimer -= dt;

			if (!isAlive()) {
				stunTimer = 0;
			}

			moved = false;

			update(dt, tile);
			checkItemPickup();

			if (DragonSword.triggers != null) {

				checkTriggers();
			}
		}

		else if (mode == 1) {

			// Finished actors and cutscenes stop mode 1 processing entirely.
			if (state == 4 || DragonSword.cutsceneTimer > 0) {

				return;
			}

			if (isAlive()) {

				// A new path is chosen as soon as a freeze runs out.
				if (freezeTimer > 0) {
					freezeTimer -= dt;

					if (freezeTimer <= 0) {

						replan();
					}
				}

				if (retargetTimer > 0) {

					retargetTimer -= dt;

					if (retargetTimer <= 0) {

						// When retargetTimer runs out, gameMode 1 replans unless a type 2 actor is
						// attacking; gameMode 0 picks a fresh destination.
						if (DragonSword.gameMode == 1) {
							if (type != 2 || state != 3) {

								replan();
							}
						} else {
							try {
								findDestination();
							} catch (Exception ex) {
								System.out
										.println("engine(): findDestination_monsters Exception!!");
							}

						}
					}
				}

				if (DragonSword.gameMode == 1) {

					// In gameMode 1 the orbiting sprites are moved to the body's mid-height each
					// tick.
					for (int t = 0; t < targetCount; t++) {
						Sprites.setPosition(x,y - (cellHeight << 15),targets[t]);
					}
				}

				chargeTimer -= dt;

				waitTimer += dt;
				destFound = false;

				update(dt, tile);

				// A pause set during update skips the per-type step.
				if (DragonSword.pauseTimer > 0) {
					return;
				}

				actByType(dt);

				if (DragonSword.gameMode == 0
						&& DragonSword.isStageCleared(
								DragonSword.currentStage)) {
					facing = 2;
				}
			} else {
				countIdle(dt);
			}
		}
	}

	/**
	 * Phase mixes the frame clock with uid << 7, so actors bob out of step; the lift is
	 * DragonSword.sinFixed(phase) * half / 2 plus half / 2, with half a quarter of the cell
	 * height.
	 */
	void updateSway(int shift) {

		int phase = (DragonSword.frameTime >> shift) + (uid << 7);

		int half = cellHeight >> 2;

		offsetFixed = (DragonSword.sinFixed(phase) * half >> 1) + (half << 15);

		offsetY = offsetFixed >> 16;

	}

	/**
	 * The lunge hits only if the target is within reach of the body's mid-height line and no solid
	 * tile lies between; then both are knocked back and the target is damaged. A miss with
	 * wantsAttack set restarts the wind-up.
	 */
	private void startChase(Monster target) {

		chargeTimer = 200;

		facingRight = true;
		if (target.x < x) {
			facingRight = false;
		}

		pursuing = facingRight;
		tracking = true;

		int lineY = y - (cellHeight << 15);

		if (isNear(target, x, lineY)
				&& hasLineOfSight(target, x, lineY)) {

			tracking = false;
			startFlee(target);
			target.takeDamage(spriteId);
		} else if (wantsAttack) {
			wantsAttack = false;
			attackLatch = false;
			stateTimer = 0;

		}
	}

	/**
	 * 500 ms after death the actor moves to state 4 and the alive count drops; tick returns early
	 * in state 4, so the decrement happens once.
	 */
	private void countIdle(int dt) {

		deathTimer += dt;

		if (deathTimer >= 500) {

			state = 4;
			DragonSword.aliveMonsters--;
		}
	}

	/**
	 * Masks the code to 0..255 for the lookup; terrain 0 is treated as open by every caller here.
	 */
	public static int getTerrain(byte code) {

		return DragonSword.terrainTypes[code & 255];
	}

	/**
	 * NPC schedules start with the current entry index, followed by 3-byte entries whose first two
	 * bytes bound the progress window. A hit inside the window places this actor beside the NPC
	 * and marks it consumed, so it reacts once.
	 */
	private void hitTestMonsters(int px, int py) {

		int count = DragonSword.npcCount;
		int hw = halfWidth;

		for (int idx = 0; idx < count; idx++) {

			final Monster m = DragonSword.npcs[idx];

			if (m.consumed) {
				continue;
			}

			byte[] bs = DragonSword.npcSchedules[idx];
			byte b = bs[0];

			byte lo = bs[1 + b * 3 + 0];
			byte hi = bs[1 + b * 3 + 1];

			if (DragonSword.progress >= lo
					&& DragonSword.progress < hi) {

				if (px - hw < m.x + m.halfWidth && px + hw > m.x - m.halfWidth
						&& py > m.y - (m.halfHeight << 1) && py < m.y + 371370) {
					teleportBeside(m);
					m.consumed = true;
				}
			}
		}
	}

	/**
	 * Builds the body box around the mid-height line at (nx, ny). Mode 0 actors that moved hand
	 * each touched live, active, unconsumed monster outside its flee window to alertAlly and mark
	 * it consumed.
	 */
	private void moveWithCollision(int nx, int ny, int offset) {

		int bottomY = ny - (cellHeight << 15);

		int left = nx - halfWidth;
		int top = bottomY - halfHeight;
		int right = halfWidth << 1; 
		int bottom = halfHeight << 1; 

		int offsetRow = offset >> 16;

		if (mode == 0) {

			if (moved) {

				int count = DragonSword.monsterCount;

				for (int idx = 0; idx < count; idx++) {

					final Monster other = DragonSword.monsters[idx];

					if (other.state != 4) {
						if (overlaps(left, top, right, bottom, other)) {
							if (other.isAlive() && other.active && !other.consumed) {
								if (other.fleeTimer <= 0
										|| other.fleeTimer > 1000) {
									alertAlly(other);
									other.consumed = true;
								}
							}
						}
					}
				}

				// Passes the centre point back, since left + halfWidth is nx and top + halfHeight
				// + half the cell height is ny.
				hitTestMonsters(left + halfWidth,top + (halfHeight + (cellHeight << 15)));
			}

		} else if (mode == 1) {

			final Monster hero = DragonSword.hero;

			if (DragonSword.gameMode == 1) {

				// Detection waits until waitTimer reaches angle. Behaviour 0 needs reach and
				// sight, behaviour 1 only reach, behaviour 2 reach, no flee window and a ready
				// sprite.
				if (waitTimer >= angle) {
					if (behavior == 0) {

						if (state != 3) {
							if (isNear(hero, nx, bottomY)) {
								if (hasLineOfSight(hero, nx, bottomY)) {
									beginAttack();
								}
							}
						}
					} else if (behavior == 1) {
						if (state != 3) {
							if (isNear(hero, nx, bottomY)) {
								state = 3;

								if (type == 1) {
									planApproach();
								} else {

									// Non-jumping chargers speed up by 23/10 and switch to aiMode
									// 0 so replan heads for the hero.
									speed = speed * 23 / 10;

									aiMode = 0;
								}
								beginAttack();

							}
						} else {
							// During a behaviour 1 attack contact hurts the hero once, marked by
							// consumed; a type 1 jumper only hurts while its lift is below its
							// cell height.
							if (!consumed) {
								if (overlaps(left, top, right, bottom, hero)) {
									if (type != 1 || offsetRow < cellHeight) {
									
										hero.takeDamage(spriteId);

										startFlee(hero);
										consumed = true;

									}
								}
							}
						}
					} else if (behavior == 2) {
						if (state != 3) {
							if ((fleeTimer <= 0 || fleeTimer > 1000) && isNear(
									hero, nx, bottomY)) {
								if (findTargetIndex() != -1) {
									beginAttack();
									// idleTimer 0 lets the first shot go as soon as the wind-up
									// reaches range.
									idleTimer = 0;

								}
							}
						}
					}
				}
			} else {

				// Outside gameMode 1 contact locks the hero to this actor unless the hero is
				// recovering.
				if (overlaps(left, top, right, bottom, hero)) {
					if (!hero.isRecovering()) {
						hero.spawnSlot = spawnSlot;
						hero.lockedBy = uid;
					}
				}
			}
		}
	}

	/**
	 * Picks column 1..mapWidth-2 and row from 2 on using random(), then requires tileSpan open
	 * tiles from that column along the row; otherwise it retries recursively. The result is the
	 * run's centre x and the row's y plus PADDING, in pixels.
	 */
	private void pickSpawnTile() {

		int count = 0;
		int cols = DragonSword.mapWidth;

		byte[] map = DragonSword.tileMap;
		int col = DragonSword.random() % (cols - 2);
		int row = DragonSword.random() % ((DragonSword.mapHeight - 2) - 1);

		col++;
		row += 2;

		int rowStart = row * cols;

		for (int k = col; k < col + tileSpan; k++) {

			if (getTerrain(map[k + rowStart]) == 0) {
				count++;
			}
		}

		if (count >= tileSpan) {
			targetTileX = (col * DragonSword.tileSize) + ((tileSpan * DragonSword.tileSize) >> 1);
			targetTileY = ((rowStart / cols) * DragonSword.tileSize) + PADDING;
		} else {
			pickSpawnTile();
		}

	}

	/**
	 * Looks for a landing spot near the hero: first the hero's row, then columns -1..1 of that
	 * row, then the rows above and below, where the -1..1 range carries over. Spots already chosen
	 * by another live type 1 actor are skipped, and a spot needs tileSpan open tiles. An unchanged
	 * target falls back to pickSpawnTile.
	 */
	private void planApproach() {

		chaseDist = 0;

		startTileX = tileX;
		startTileY = tileY;

		Monster hero = DragonSword.hero;

		int cols = DragonSword.mapWidth;

		int heroCol = toTile(hero.x);
		int heroRow = toTileY(hero.y);

		byte[] map = DragonSword.tileMap;

		int lastRow = DragonSword.mapHeight - 1;

		// Keeps a row below the hero's row inside the map for the downward check.
		if (heroRow >= lastRow) {
			heroRow = lastRow - 1;
		}

		int baseIdx = heroRow * cols;

		int oldX = targetTileX;
		int oldY = targetTileY;

		int stepIdx = 0;
		int loDelta = 0;
		int hiDelta = 0;

		for (int dir = 0; dir < 4; dir++) {
			if (dir == 1) {
				loDelta = -1;
				hiDelta = 1;
			} else if (dir == 2) {
				stepIdx = -cols;
			} else if (dir == 3) {
				stepIdx = cols;
			}

			for (int dc = loDelta; dc <= hiDelta; dc++) {

				int blockers = 0;
				boolean free = true;

				if (DragonSword.aliveMonsters > 1) {

					int count = DragonSword.monsterCount;

					for (int m = 0; m < count; m++) {
						final Monster other = DragonSword.monsters[m];

						if (other.uid != uid) {
							if (other.type == 1 && other.isAlive()) {
								if (other.targetTileX / DragonSword.tileSize == heroCol + dc + (tileSpan >> 1)) {
									if (other.targetTileY / DragonSword.tileSize * cols == stepIdx + baseIdx) {
										free = false;
									}
								}
							}
						}
					}
				}

				if (free) {
					for (int c2 = heroCol; c2 < heroCol + tileSpan; c2++) {
						if (getTerrain(map[c2 + baseIdx + stepIdx + dc]) == 0) {

							blockers++;
						}
					}
				}

				if (blockers >= tileSpan) {
					targetTileX = ((heroCol + dc) * DragonSword.tileSize) + (tileSpan << 3);
					targetTileY = (((baseIdx + stepIdx) / cols) * DragonSword.tileSize) + PADDING;

					dc = hiDelta + 1;
					dir = 4;
				}
			}
		}

		if (oldX == targetTileX && oldY == targetTileY) {
			pickSpawnTile();
		}

		int dxT = targetTileX - tileX;
		int dyT = targetTileY - tileY;

		stepX = dxT;

		stepY = dyT;

		// Jump time is four times DragonSword.distance of the offset plus 1000 plus range ms: a
		// distance of 50 with range 300 gives 200 + 1000 + 300 = 1500.
		chaseTotal = DragonSword.distance(dxT, dyT) << 2;

		chaseTotal += 1000;
		chaseTotal += range;
	}

	/**
	 * Tests the box from left/top of the given size against m's box, centred at m.x and half a
	 * cell above m.y with m's half sizes.
	 */
	public static boolean overlaps(int left, int top, int width, int height, Monster m) {

		final int hw = m.halfWidth;

		if (left < m.x + hw && left + width >= m.x - hw) {

			final int hh = m.halfHeight;
			final int mTop = m.y - (m.cellHeight << 15);

			if (top < mTop + hh && top + height >= mTop - hh) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Square test of half-size reach on x and on the target's mid-height.
	 */
	private boolean isNear(Monster target, int px, int py) {
		return Math.abs(target.x - px) < reach
				&& Math.abs(getFootY(target) - py) < reach;
	}

	/**
	 * Samples 2^shift points from one step past (px, py) up to the target, with shift from
	 * DragonSword.stepShift; the first solid tile blocks the line.
	 */
	private boolean hasLineOfSight(Monster target, int px, int py) {

		int dx = target.x - px;
		int dy = target.y - py;

		int shift = DragonSword.stepShift(dx, dy);

		int sx = dx >> shift;
		int sy = dy >> shift;

		int cx = px + sx;
		int cy = py + sy;

		int cols = DragonSword.mapWidth;
		byte[] map = DragonSword.tileMap;

		for (int step = (1 << shift); step >= 1; step--) {

			if (getTerrain(map[toTile(cx) + toTileY(cy) * cols]) != 0) {
				return false;
			}

			cx += sx;
			cy += sy;
		}

		return true;
	}

	/**
	 * y less half the cell height, the body's mid-height line used by the hit tests.
	 */
	public static int getFootY(Monster m) {
		return m.y - (m.cellHeight << 15);
	}

	public boolean containsPoint(int px, int py) {

		int hw = halfWidth;
		int hh = halfHeight;

		int left = x - hw;
		int top = y - (cellHeight << 15) - hh;

		return px >= left && py >= top && px < left + (hw << 1)
				&& py < top + (hh << 1);
	}

	/**
	 * Takes the next ready sprite. Releasing orbiters only activates them, and releasing the last
	 * one latches the attack and ends holding. Other sprites are placed at a type-specific launch
	 * point and launched at the hero; type 3 fires its first four slots in a cross or an X at
	 * random. When the count reaches index the attack is latched.
	 */
	private void attackPlayer() {

		int target = findTargetIndex();

		if (target != -1) {

			final Monster hero = DragonSword.hero;

			facingRight = true;

			if (hero.x < x) {
				facingRight = false;
			}

			if (Sprites.type[target] == 10 && holdingTarget) {

				Sprites.activate(target);

				if (target == targets[targetCount - 1]) {

					attackLatch = true;
					holdingTarget = false;
				}
			} else {

				if (type == 8) {

					// Type 8 sets the shared Sprites.scale and Sprites.shift and hides itself
					// until actByType puts it back on the sprite.
					Sprites.scale = 5;

					Sprites.shift = 1;

					Sprites.setPosition(x, y - (cellHeight << 15) - offsetFixed,target);

					active = false;

				} else if (type == 7) {
					Sprites.setPosition(getHitboxX(),getHitboxY(),target);
				} else if (type == 9) {
					Sprites.setPosition(x,y - (cellHeight << 16),target);

				} else if (type == 10 || type == 11 || type == 12) {
					Sprites.setPosition(x,y - (cellHeight << 15),target);

				}

				if (type == 3) {

					int baseY = y - (cellHeight << 15);

					for (int k = 0; k < 4; k++) {
						Sprites.setPosition(x,baseY,targets[k]);

					}

					int rowY = baseY >> 16;

					// fire four shots either in a cross or in an X
					if (0 == (DragonSword.random() & 1)) {

						Sprites.launch(tileX - (DragonSword.tileSize),rowY,damage,targets[0]);
						Sprites.launch(tileX + (DragonSword.tileSize),rowY,damage,targets[1]);
						Sprites.launch(tileX,rowY - (DragonSword.tileSize), damage,targets[2]);
						Sprites.launch(tileX,rowY + (DragonSword.tileSize), damage,targets[3]);
					} else {

						int sx = tileX - DragonSword.tileSize;
						Sprites.launch(sx,rowY + (DragonSword.tileSize), damage,targets[0]);
						Sprites.launch(sx,rowY - (DragonSword.tileSize), damage,targets[1]);
						sx += 34;
						Sprites.launch(sx,rowY - (DragonSword.tileSize), damage,targets[2]);
						Sprites.launch(sx,rowY + (DragonSword.tileSize), damage,targets[3]);
					}

					hitCount += 4;

				} else {

					Sprites.launch(hero.tileX,getFootY(DragonSword.hero) >> 16,damage,target);
					hitCount++;
				}

				if (hitCount == index) {

					attackLatch = true;
				}
			}
		}
	}

	/**
	 * While sprites remain, searches the orbiters when holding and the ammo sprites otherwise,
	 * returning the first whose finished flag is set, or -1.
	 */
	private int findTargetIndex() {

		if (hitCount < index) {

			int start = 0;
			int end = index;

			if (holdingTarget) {

				end = targetCount;
			} else {

				start = targetCount;
			}

			for (; start < end; start++) {

				int t = targets[start];

				if (Sprites.finished[t]) {
					return t;
				}
			}

		}

		return -1;
	}

	/**
	 * A behaviour 2 actor with orbiters holds them for release first when the last orbiter's
	 * lifetime has run out.
	 */
	private void beginAttack() {

		if (behavior == 2) {
			if (targetCount > 0) {
				int last = targets[targetCount - 1];

				if (Sprites.lifetime[last] <= 0) {

					holdingTarget = true;
				}
			}
		}

		state = 3;

		resetApproach();
	}

	/**
	 * Stops the actor and pins goal and waypoint to the current spot, so no walking continues
	 * during the attack.
	 */
	private void resetApproach() {

		stopMoving();

		stateTimer = 0;

		goalX = x;
		goalY = y;

		nextX = x;
		nextY = y;

	}

	/**
	 * Called on the actor that touched the attacker. A free, non-recovering actor is locked. A
	 * behaviour 1 attacker mid-attack (a jumper only when low and past its wind-up) hurts this
	 * actor and pushes it back. Otherwise a low enough attacker is pushed back and takes spriteId
	 * plus bonuses: spriteId 10 with inventory[0] 3 gives 16, inventory[3] raises it to 26 and
	 * inventory[7] to 39.
	 */
	public void alertAlly(Monster attacker) {

		if (lockedBy == -1) {

			if (!isRecovering()) {

				spawnSlot = attacker.spawnSlot;
				lockedBy = attacker.uid;
			}
		} else if (attacker.behavior == 1 && attacker.state == 3
				&& (attacker.type != 1 || attacker.offsetY < attacker.cellHeight && attacker.chaseDist > attacker.range)) {

			takeDamage(attacker.spriteId);
			startFlee(this);
		} else if (attacker.offsetY < cellHeight) {

			startFlee(attacker);

			int dmg = spriteId;

			if (DragonSword.inventory[0]
					> 1) {
				dmg += (DragonSword.inventory[0]
					* 2);
			}
			if (DragonSword.inventory[3]
					> 0) {

				dmg += 10;
			}
			if (DragonSword.inventory[7]
					> 0) {

				dmg += dmg >> 1;
			}

			attacker.takeDamage(dmg);
		}
	}

	/**
	 * Both actors are stunned and stopped: the target for 200 ms, pushed the way this actor faces
	 * at 5984 units per ms (about 1196800 units in all), and this actor for 300 ms with a 2720
	 * recoil the other way.
	 */
	private void startFlee(Monster target) {

		knockX = 0;
		knockY = 0;
		stunTimer = 300;

		slowed = true;

		if (target.mode == 0) {
			target.slowed = false;
		}

		stopMoving();

		target.knockX = 0;
		target.knockY = 0;
		target.stunTimer = 200;
		target.stopMoving();

		if (facing == 0) {

			target.knockX = -5984;

			knockX = 2720;

		} else if (facing == 3) {

			target.knockX = 5984;
			knockX = -2720;
		} else if (facing == 1) {

			target.knockY = -5984;
			knockY = 2720;
		} else {

			target.knockY = 5984;
			knockY = -2720;
		}
	}

	/**
	 * Places this actor against the side of the NPC it came from, chosen by facing: facing 0 puts
	 * it right of the NPC, facing 3 left, facing 1 below and others above.
	 */
	private void teleportBeside(Monster npc) {

		if (facing == 0) {

			x = npc.x + npc.halfWidth + halfWidth;
		} else if (facing == 3) {

			x = npc.x - npc.halfWidth - halfWidth;
		} else if (facing == 1) {

			y = npc.y + 742740;

		} else {

			y = npc.y - (npc.halfHeight << 1);
		}
	}

	/**
	 * Direction 0 pushes left, 3 right, 1 up and others down, at 5440 units per ms for 200 ms;
	 * mode 0 actors skip the stun frames.
	 */
	public void applyKnockback(int dir) {

		knockX = 0;
		knockY = 0;
		stunTimer = 200;

		slowed = true;

		if (mode == 0) {
			slowed = false;
		}

		stopMoving();

		if (dir == 0) {
			knockX = -5440;

		} else if (dir == 3) {
			knockX = 5440;

		} else if (dir == 1) {
			knockY = -5440;

		} else {
			knockY = 5440;

		}

	}

	public boolean takeDamage(int dmg) {
		// Ignored while dead or recovering; the return value tells whether it applied.
		if (isAlive() && !isRecovering()) {

			if (dmg != 0) {

				// scale by a random factor of 0.75..1.0 and round
				int shift = 8;

				// Factor is 192..255 over 256, rounded to nearest: dmg 10 with factor 200 gives
				// 2000, 208 past 1792, so it rounds up to 2048, which is 8.
				int scaled = dmg * ((DragonSword.random() & 63) + 192);
				int rounded = (scaled >> shift) << shift;

				if ((scaled - rounded) >= (1 << (shift - 1))) {
					scaled = rounded + (1 << shift);
				}

				dmg = scaled >> shift;

				if (mode == 0) {
					if (DragonSword.inventory[1]
							!= 0) {

						// dmg - dmg / 2 rounds in the hit's favour, so 7 becomes 4.
						dmg -= (dmg >> 1);
					}

					cooldown = 1500;

				} else {
					// Most hits have a 6 in 16 chance to bring waitTimer close to angle, so
					// detection comes sooner. Types 4 and 6 do this on three hits in four, and
					// then also set wantsAttack.
					if (type != 4 && type != 6
							|| (DragonSword.random() & 3) == 0) {

						if (state != 3 && freezeTimer <= 0
								&& (DragonSword.random() & 15) < 6) {

							waitTimer = (angle * 14) >> 4;

						}
					} else {

						waitTimer = (angle * 14) >> 4;

						wantsAttack = true;

					}

					cooldown = 750;

				}

				// Any non-zero hit costs at least 1; a zero hit skips scaling and only flashes.
				if (dmg == 0) {

					dmg = 1;
				}
			}

			health -= dmg;
			healthDelta = -dmg;
			flashTimer = 250;

			if (!isAlive()) {

				// Death kills the actor's sprites, freezes a mode 0 actor for 2000 ms and restarts
				// stateTimer for the death timing.
				clearTargets();

				if (mode == 0) {
					freezeTimer = 2000;

				}

				stateTimer = 0;

				health = 0;
			}

			return true;
		}

		return false;
	}

	/**
	 * The effect lasts 300 ms per point up to 6 points: amount 4 gives 1200 ms. Health is capped
	 * at maxHealth.
	 */
	public void heal(int amount) {

		DragonSword.healEffectTimer = amount;

		if (amount > 6) {

			DragonSword.healEffectTimer = 6;
		}

		DragonSword.healEffectTimer *= 300;

		health += amount;

		if (health > maxHealth) {
			health = maxHealth;
		}

		healthDelta = amount;
		flashTimer = 250;
	}

	private void clearTargets() {

		for (int idx = 0; idx < index; idx++) {
			Sprites.kill(targets[idx]);
		}
	}

	/**
	 * Sweeps from prev to the current position in 2^shift steps so no tile is skipped, running
	 * contact checks at each probe. A solid tile entered sideways is slid over or under when only
	 * a corner is caught, else x is pushed out and hitX recorded; entered vertically it is slid
	 * past sideways, else y is pushed out, with a hit from below checked for doors. The first hit
	 * tile is remembered in col, row and idx, which start at 1000 and -1.
	 */
	private void moveAlongPath(byte[] t, int cols, int maxTiles) {
		int maxGrid = maxTiles * cols;

		int hitX = 0;
		int hitY = 0;

		int idx = -1;
		int col = 1000;

		int row = 1000;

		int dxMove = x - this.prevX;
		int dyMove = y - this.prevY;
		int dOff = offsetFixed - prevOffsetFixed;

		// walk the movement in small steps so that no tile is skipped
		int shift = DragonSword.stepShift(dxMove, dyMove);

		int stepDx = dxMove >> shift;
		int stepDy = dyMove >> shift;

		int stepOff = dOff >> shift;
		int offCur = prevOffsetFixed + stepOff;

		int curX = this.prevX;
		int curY = this.prevY;

		if (stepDy < 0) {
			curY -= 371370;

		}

		int lastX = curX;
		int lastY = curY;

		int probeX = curX + stepDx;
		int probeY = curY + stepDy;

		for (int step = (1 << shift); step >= 1; step--) {

			moveWithCollision(probeX, probeY, offCur);

			int colLo = toTile(probeX - halfWidth);
			int colHi = toTile(probeX + halfWidth);
			int row2 = toTileY(probeY);

			int rowTop = row2 * (DragonSword.tileSize << 16);
			int rowBottom = rowTop + (DragonSword.tileSize << 16);

			int rowIdx = row2 * cols;

			if (rowIdx >= 0 && rowIdx < maxGrid) {

				for (int col2 = colLo; col2 <= colHi; col2++) {

					if (col2 < 0 || col2 >= cols)
						continue;

					int cell = rowIdx + col2;
					if (getTerrain(t[cell]) != 0) {

						int cellLeft = col2 * (DragonSword.tileSize << 16);
						int cellRight = cellLeft + (DragonSword.tileSize << 16);

						if ((lastX + halfWidth <= cellLeft && probeX + halfWidth > cellLeft)
								|| (lastX - halfWidth >= cellRight && probeX - halfWidth < cellRight)) {

							// Corner cases: the probe in the upper half of a row with the tile
							// above open is lifted over, near the bottom with the tile below open
							// it is dropped under.
							if (rowIdx >= cols && getTerrain(t[cell - cols]) == 0
									&& probeY < rowTop + (DragonSword.tileSize << 15)
									&& probeY >= rowTop) {
								stepDy = 0;
								y = rowTop - 1;
							} else if (rowIdx < maxGrid - cols && getTerrain(t[cell + cols]) == 0
									&& probeY > rowBottom - 371370) {
								stepDy = 0;
								y = rowBottom + 1 + 371370;
							} else {
								if (lastX + halfWidth <= cellLeft) {
									x = cellLeft - (halfWidth + 1);
								} else {
									x = cellRight + halfWidth + 1;
								}
								if (hitY == 0) {
									row = row2;
									col = col2;
									idx = cell;
									hitX = 1;
								}
								stepDx = 0;
							}
						}

						int bottomEdge = probeX + halfWidth;
						int topEdge = probeX - halfWidth;

						if ((lastY <= rowTop && probeY > rowTop)
								|| (lastY >= rowBottom && probeY < rowBottom)) {

							if (col2 > 0 && getTerrain(t[cell - 1]) == 0
									&& bottomEdge < cellLeft + (DragonSword.tileSize << 15)
									&& bottomEdge >= cellLeft) {
								stepDx = 0;
								x = cellLeft - (halfWidth + 1);
							} else if (col2 < cols - 1 && getTerrain(t[cell + 1]) == 0
									&& topEdge > cellRight - (DragonSword.tileSize << 15)
									&& topEdge <= cellRight) {
								stepDx = 0;
								x = cellRight + halfWidth + 1;
							} else {

								if (lastY <= rowTop) {
									y = rowTop - 1;
								} else {
									y = rowBottom + 371371;
									checkDoor(col2, row2);
								}

								if (hitX == 0) {
									row = row2;
									col = col2;
									idx = cell;
									hitY = 1;
								}
								stepDy = 0;
							}
						}

					} else if (cell >= cols && getTerrain(t[cell - cols]) != 0
							&& stepDx != 0 && probeY - rowTop < 371370) {

						if (hitX == 0) {
							row = row2;
							col = col2;
							idx = cell;
							hitY = 1;
						}
						stepDy = 0;
						y = rowTop + 371371;
					}
				}
			}

			lastX = probeX;
			lastY = probeY;
			probeX += stepDx;
			probeY += stepDy;
			offCur += stepOff;
		}

		// A mode 1 actor that hit a tile in gameMode 1 and is not stunned detours around it,
		// unless it is already detouring or the tile sits on the map border, in which case it
		// replans; gameMode 0 picks a new destination.
		if (mode == 1) {

			if (DragonSword.gameMode == 1) {
				if (stunTimer == 0) {
					if (hitX != 0 || hitY != 0) {
						if (!pathing && col != 0 && col != cols - 1 && row > 2
								&& row != maxTiles - 1) {

							if (hitX != 0) {
								int nearest = findEdgeX(idx, row, t, cols);
								setWaypoint(x, nearest);
							} else {
								setWaypoint(findEdgeY(idx, col, t), y);
							}
						} else {
							replan();
						}
					}
				}
			} else if (hitX != 0 || hitY != 0) {
				try {
					findDestination();
				} catch (Exception ex) {
					System.out.println("findDestination_monsters Exception!!");
				}
			}
		}
	}

	/**
	 * Counts solid tiles down and up from the hit tile until an open one; running off the map
	 * counts as 1 << 30, so the other side wins, and ties go down. With rows 4 and 6 both open
	 * around a hit in row 5, the result is the centre of row 6.
	 */
	private int findEdgeX(int idx, int row, byte[] t, int cols) {
		int forward = 0;
		int backward = 0;

		int cursor = idx;
		int limit = DragonSword.mapHeight * cols;

		while (getTerrain(t[cursor]) != 0) {
			cursor += cols;
			forward++;
			if (cursor >= limit) {
				forward = 1 << 30;
				break;
			}
		}

		cursor = idx;

		while (getTerrain(t[cursor]) != 0) {
			cursor -= cols;
			backward++;
			if (cursor < 0) {
				backward = 1 << 30;
				break;
			}
		}

		int target;
		if (forward <= backward)
			target = row + forward;
		else
			target = row - backward;

		return (target * (DragonSword.tileSize << 16) + (DragonSword.tileSize << 15));
	}

	/**
	 * Counts tiles right and left until tileSpan open ones are seen, not necessarily adjacent, and
	 * takes the shorter side. With tileSpan 1 and both neighbours open both counts are 2, so the
	 * right side wins and the result is (base + 2) tiles plus halfWidth.
	 */
	private int findEdgeY(int idx, int base, byte[] t) {

		int forwardCount = 0;
		int backCount = 0;

		int forwardIdx = idx;
		int count = 0;

		while (count < tileSpan) {
			if (getTerrain(t[forwardIdx]) == 0) {
				count++;
			}
			forwardIdx++;
			forwardCount++;
		}

		int backIdx = idx;
		count = 0;

		while (count < tileSpan) {
			if (getTerrain(t[backIdx]) == 0) {
				count++;
			}
			backIdx--;
			backCount++;
		}

		int result;
		if (forwardCount <= backCount) {
			result = (base + forwardCount) * (DragonSword.tileSize << 16) + halfWidth;
		} else {
			backCount--;
			result = (base - backCount) * (DragonSword.tileSize << 16) - halfWidth;
		}

		return result;
	}

	/**
	 * Door records are 6 bytes: column, row, stage, another byte, target and the highest progress
	 * at which the door opens. An open match sets doorFound and doorStage and stops; a closed one
	 * sets doorLocked and the scan goes on.
	 */
	private void checkDoor(int tx, int ty) {

		int total = DragonSword.doorCount * 6;
		byte[] trig = DragonSword.doors;

		for (int k = 0; k < total; k += 6) {
			if (tx == trig[k + 0] && ty == trig[k + 1]) {

				doorTarget = trig[k + 4];
				byte lvl = trig[k + 5];

				if (DragonSword.progress <= lvl) {
					doorFound = true;
					doorStage = trig[k + 2];
					return;
				}

				doorLocked = true;
			}
		}
	}

	/**
	 * Also counts a change in lift, so a jump or sway in place is treated as motion.
	 */
	public boolean hasMoved() {
		return x != prevX || y != prevY || offsetFixed != prevOffsetFixed;
	}
}
