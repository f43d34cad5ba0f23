/*
 * One class serves three roles: effects and projectiles (spawn, update, destroy), enemies (the
 * spawn methods per kind, think and the per-kind updates) and the player (initPlayer,
 * updatePlayer, onKey, drawAll). The kind field holds the effect kind for effects and the enemy
 * kind for enemies, and with variant it indexes the static per-enemy tables. The animation state
 * chosen by setState or setPhase drives both the drawn frame and the collision box. Enemy attacks
 * are handed to MainMidlet as new effects, direct damage to the player or new sprites.
 */
import javax.microedition.lcdui.Graphics;

public final class GameSprite
{
	public int kind;

	public int x, y;
	private int width;
	private int height;
	public int hitOffsetX;
	public int hitOffsetY;
	public int hitWidth;
	public int hitHeight;
	public int velX;
	public int velY;
	public int spriteId;
	public int animTable;
	public int state;
	public int frame;
	public int flip;
	/**
	 * Damage per effect kind; callers must not reach the -1 entry at index 12.
	 */
	public static final int[] damageValues = {
		0x0A, 0x32, 0x14, 0x96, 0x02, 0x0A, 0x0A, 0x28,
		0x46, 0x0A, 0x32, 0x1E, -1
	};
	public static final int[] projectileSpeeds = {
		0x69, 0x69, 0x69, 0x69, 0x69, 0x69, 0x69, 0x69,
		-42, 0x2A, -1, -1, -1
	};
	public boolean active;
	/**
	 * Points per kill, indexed [kind][variant] in the same row order as the tables below; a
	 * variant 2 turret scores killPoints[4][2] = 30.
	 */
	private static final int[][] killPoints = {
		{
			5, 15, 10, 15, 15, 15
		}, {
			200, 150
		}, {
			100, 150
		}, {
			10
		}, {
			30, 30,
			30, 30,
			30, 30,
			30
		}
	};
	/**
	 * Attack per enemy; shoot treats 10 and 11 as instant damage, 12 as spawning a raider, 8 and 9
	 * as special throws and -1 as no attack.
	 */
	private static final int[][] attackKinds = {
		{
			4, 4, 5, 10,
			-1, 9
		}, {
			8, 12
		}, {
			6, 7
		}, {
			11
		}
	};
	private static final int[][] maxHealth = {
		{
			50, 100, 50, 30,
			50, 50
		}, {
			150, 100
		}, {
			200, 150
		}, {
			30
		}, {
			30, 30,
			30, 30,
			30, 40,
			30
		}
	};
	private static final int[][] speeds = {
		{
			21, 12, 16, 31,
			21, 16
		}, {
			25, 21
		}, {
			12, 12
		}, {
			0
		}, {
			31, 31,
			31, 31,
			31, 31,
			31
		}
	};
	/**
	 * Frames between shots for enemies that fire; for turrets it is how long the bouncing phase
	 * lasts before the dive.
	 */
	private static final int[][] fireDelays = {
		{
			24, 3, 30, 0,
			0, 36
		}, {
			6, 0
		}, {
			36, 48
		}, {
			0
		}, {
			180, 180,
			180, 180,
			240, 180,
			180
		}
	};
	/**
	 * Indexed by kind only; explode plays this for every kind, while deathExplosions is used only
	 * on the branch that removes the sprite at once.
	 */
	private static final int[] deathSounds = {
		0x37, 0x38, 0x38, 0x38, 0x36
	};
	private static final int[] deathExplosions = {
		2, 1, 1, 2, -1
	};
	private int variant;
	public byte layer;
	private int phase;
	public int spawnDelay;
	private int targetX;
	private int timer;
	private int cooldown;
	private int health;
	private int flashTimer;
	public static final int[] muzzleDx = {
		0xA0, 0xF0, 0xD0, 0xF0, 0xA0
	};
	public static final int[] muzzleDy = {
		0x290, 0x1A0, 0x1C0, 0x180, 0xE0
	};

	// 0 moving, 1 idle, 2 dying
	private int playerState;
	public int energy;
	private int angle;
	private int turnSpeed;
	private boolean autoFire;
	private int shotDelay;
	private int rapidFireTimer;
	private int shieldTimer;
	private int shieldFrame;
	private int chargeTimer;
	private int cosA;
	private int sinA;

	public final void setSpriteId(int id)
	{
		spriteId = id;
		flip = 0;
		updateSize();
	}

	public final void setAnimTable(int table)
	{
		animTable = table;
		frame = 0;
		state = 0;
		updateCollisionBox();
	}

	public final void setState(int s)
	{
		if(state != s)
		{
			state = s;
			frame = 0;
			updateCollisionBox();
		}
	}

	public final void updateSize()
	{
		int sheet = MainMidlet.ensureSheet(spriteId);
		// Shifting left 8 and dividing by 16 multiplies by 16, so a span of 10 becomes a width of
		// 160.
		width = (MainMidlet.getSheetSpan(sheet, flip) << 8) / 0x10;
		height = (MainMidlet.getSheetSpanRotated(sheet, flip) << 8) / 0x10;
	}

	/**
	 * Must run after any change of animTable, state or frame that should move the hit box, since
	 * collidesWith reads only these fields.
	 */
	private final void updateCollisionBox()
	{
		int sheet = MainMidlet.ensureSheet(spriteId);
		int frameId = MainMidlet.getAnimFrame(MainMidlet.ensureAnimTable(animTable), state, frame);
		hitWidth = (MainMidlet.getFrameWidth(sheet, frameId, flip) << 8) / 0x10;
		hitHeight = (MainMidlet.getFrameHeight(sheet, frameId, flip) << 8) / 0x10;
		hitOffsetX = (-MainMidlet.getFrameOffsetX(sheet, frameId, flip) << 8) / 0x10;
		hitOffsetY = (-MainMidlet.getFrameOffsetY(sheet, frameId, flip) << 8) / 0x10;
	}

	public final void draw(Graphics g)
	{
		int frameId = MainMidlet.getAnimFrame(MainMidlet.ensureAnimTable(animTable), state, frame);
		MainMidlet.drawAnimFrame(MainMidlet.ensureSheet(spriteId), g, frameId, getScreenLeft(), getScreenBottom(), flip);
	}

	public final void advanceFrame()
	{
		// The modulo wraps to 0 at the end of the animation; phase logic tests frame == 0 to
		// detect a finished cycle.
		frame = (frame + 1) % MainMidlet.getAnimLength(MainMidlet.ensureAnimTable(animTable), state);
		updateCollisionBox();
	}

	public final void prevFrame()
	{
		frame = MainMidlet.wrapValue(frame - 1, 0, MainMidlet.getAnimLength(MainMidlet.ensureAnimTable(animTable), state));
	}

	public final void setPosition(int x1, int y1)
	{
		x = x1;
		y = y1;
	}

	/**
	 * Bit 16 makes y1 the value getBottom() returns, bit 2 makes it getCenterY(), otherwise y1 is
	 * stored as y.
	 */
	public final void setPositionAligned(int x1, int y1, int anchor)
	{
		if((anchor & 16) != 0)
			y = y1 - height;
		else
		if((anchor & 2) != 0)
			y = y1 - height / 2;
		else
			y = y1;
		x = x1;
	}

	public final void move(int dx, int dy)
	{
		x += dx;
		y += dy;
	}

	public final int getScreenLeft()
	{
		return MainMidlet.scaleX(x - width / 2);
	}

	public final int getScreenBottom()
	{
		return MainMidlet.scaleYInverse(y + height);
	}

	public final int getLeft()
	{
		return x - width / 2;
	}

	public final int getRight()
	{
		return x + width / 2;
	}

	public final int getCenterY()
	{
		return y + height / 2;
	}

	public final int getBottom()
	{
		return y + height;
	}

	public final boolean collidesWith(GameSprite s)
	{
		// Both boxes start at the left edge and y + height and then apply the current frame's hit
		// offsets, so only the frames' hit areas must overlap.
		return MainMidlet.rectsOverlap(x - width / 2 + hitOffsetX, y + height - hitOffsetY - hitHeight, hitWidth, hitHeight, s.x - s.width / 2 + s.hitOffsetX, s.y + s.height - s.hitOffsetY - s.hitHeight, s.hitWidth, s.hitHeight);
	}

	/**
	 * Spawns an effect; state is the effect kind, so the effect animation table must have one
	 * state per kind.
	 */
	public final void spawn(int kind1, int x1, int y1, int speedX, int speedY, int anchor)
	{
		kind = kind1;
		setSpriteId(20);
		setAnimTable(28);
		setState(kind1);
		velX = speedX;
		velY = speedY;
		setPositionAligned(x1, y1, anchor);
	}

	public final void drawNow(Graphics g)
	{
		draw(g);
	}

	public final void update()
	{
		advanceFrame();
		// Kinds 9 and 1 fly ballistically: velY drops by 10 each frame, leaving the camera range
		// releases them quietly, and being below y = 0 destroys them with an explosion; other
		// kinds move in a straight line and vanish without one.
		if(kind == 9 || kind == 1)
		{
			if(getRight() < MainMidlet.getCameraLeft() || getLeft() > MainMidlet.getMaxCamera())
			{
				MainMidlet.releaseEffect(this);
				return;
			}
			if(y < 0)
			{
				destroy();
				return;
			}
			move(velX, velY);
			velY -= 10;
			// Pinning to -1 makes the next update destroy it at that height instead of where the
			// last step overshot.
			if(y < 0)
				setPosition(x, -1);
		} else
		if(y < 0 || getBottom() > 0x700 || getRight() < MainMidlet.getCameraLeft() || getLeft() > MainMidlet.getMaxCamera())
			destroy();
		else
			move(velX, velY);
	}

	public final void destroy()
	{
		if(kind == 9 || kind == 1)
			MainMidlet.spawnExplosion(x, y, 2);
		MainMidlet.releaseEffect(this);
	}

	public final int getDamage()
	{
		return getDamageValue(kind);
	}

	public static final int getDamageValue(int effectKind)
	{
		return damageValues[effectKind];
	}

	public static final int getProjectileSpeed(int effectKind)
	{
		return projectileSpeeds[effectKind];
	}

	public final void spawnRaider(int x1, int y1, int variant1, int delay, int offsetTiles)
	{
		kind = 0;
		variant = variant1;
		layer = 1;
		spawnDelay = delay;
		setSpriteId(16);
		setAnimTable(24);
		health = getMaxHealth();
		if(variant == 4)
			setPositionAligned(x1, y1, 16);
		else
		{
			// The walk target lies up to 0x400 left of the spawn point, drawn at random per
			// raider.
			targetX = x1 - 0x400 + MainMidlet.randomRange(0, 0x400);
			setPosition(x1, y1);
		}
		// A nonzero offsetTiles skips the walk and starts straight in the shooting phase.
		setPhase(offsetTiles != 0 ? 2 : 0);
	}

	public final void spawnSwooper(int x1, int y1, int variant1, int delay)
	{
		kind = 1;
		variant = variant1;
		layer = 0;
		spawnDelay = delay;
		setSpriteId(17);
		setAnimTable(25);
		targetX = MainMidlet.getCueTime(MainMidlet.getActiveCue());
		// The timer drops by speed each frame: a variant 1 swooper, speed 21, first fires after 25
		// frames (512 - 25 * 21 = -13), then every 98 frames from 2048.
		if(variant == 1)
			timer = 512;
		else
			timer = 1024;
		health = getMaxHealth();
		setPosition(x1, y1);
		setPhase(0);
	}

	public final void spawnChaser(int x1, int variant1, int delay)
	{
		kind = 2;
		variant = variant1;
		layer = 0;
		spawnDelay = delay;
		setSpriteId(18);
		setAnimTable(26);
		targetX = x1 - 0x400 + MainMidlet.randomRange(0, 682);
		health = getMaxHealth();
		setPosition(x1, 0);
		setPhase(0);
	}

	public final void spawnMine(int x1, int variant1)
	{
		kind = 3;
		variant = variant1;
		layer = 1;
		setSpriteId(20);
		setAnimTable(28);
		// Mines use the effect sheet and table with state 10; they never move and act only through
		// tryFire.
		setState(10);
		health = getMaxHealth();
		setPosition(x1, 0);
	}

	public final void spawnTurret(int x1, int y1, int variant1, int delay)
	{
		kind = 4;
		variant = variant1;
		layer = 1;
		spawnDelay = delay;
		cooldown = 10;
		setSpriteId(19);
		setAnimTable(27);
		velX = -getSpeed();
		velY = getSpeed();
		health = getMaxHealth();
		setPosition(x1, y1);
		setPhaseWithTimer(0, getFireDelay());
	}

	public final void paint(Graphics g)
	{
		draw(g);
		if(kind != 1 || variant != 0 || timer < 0)
		{
			return;
		}
		int sheet = MainMidlet.ensureSheet(20);
		MainMidlet.drawAnimFrame(sheet, g, 18, MainMidlet.scaleX(x) - MainMidlet.getSheetSpan(sheet, flip) / 2, MainMidlet.scaleYInverse(y), flip);
	}

	public final void setPhase(int phase1)
	{
		phase = phase1;
		if(kind == 4)
		{
			if(phase1 == 3)
				setState(7);
			else
				setState(variant);
		} else
		{
			// Each variant owns four consecutive states, one per phase: variant 2 in phase 3 shows
			// state 11.
			setState((variant << 2) + phase1);
		}
	}

	public final void setPhaseWithTimer(int phase1, int delay)
	{
		cooldown = delay;
		setPhase(phase1);
	}

	public final void drawAll(Graphics g)
	{
		draw(g);
		if(playerState != 2)
		{
			drawBody(g);
			if(isShielded())
				drawShield(g);
		}
	}

	public final void drawBody(Graphics g)
	{
		MainMidlet.drawAnimFrame(MainMidlet.ensureSheet(15), g, getFrameIndex(), getScreenLeft(), getScreenBottom(), flip);
	}

	private void drawShield(Graphics g)
	{
		int sheet = MainMidlet.ensureSheet(14);
		MainMidlet.drawAnimFrame(sheet, g, MainMidlet.getAnimFrame(MainMidlet.ensureAnimTable(23), 0, shieldFrame), MainMidlet.scaleX(x) - MainMidlet.getSheetSpan(sheet, flip) / 2, MainMidlet.scaleYInverse(y) - MainMidlet.getSheetSpanRotated(sheet, flip), flip);
	}

	public final void updatePlayer()
	{
		// The death animation plays once; when it wraps to frame 0 the screen is released and
		// beginLoading(5) is called.
		if(playerState == 2)
		{
			advanceFrame();
			if(frame == 0)
			{
				MainMidlet.releaseScreen();
				MainMidlet.beginLoading(5);
			}
			return;
		}
		readInput();
		if(velX >= 0)
			advanceFrame();
		else
			prevFrame();
		applyMovement();
		// shotDelay counts down each frame and fireShot resets it, giving a shot every 3 frames,
		// or every 2 during rapid fire.
		if(autoFire && --shotDelay <= 0)
			fireShot();
		if(isRapidFire())
			rapidFireTimer--;
		if(isShielded())
		{
			shieldTimer--;
			shieldFrame = (shieldFrame + 1) % MainMidlet.getAnimLength(MainMidlet.ensureAnimTable(23), 0);
		}
		// A charge from 9 fires weapon 1 whenever the decremented value is even: at 8, 6, 4, 2 and
		// 0, five shots over ten frames, after which chargeTimer rests at -1.
		if(chargeTimer >= 0 && (--chargeTimer & 1) == 0)
			fireWeapon(1);
	}

	private void applyMovement()
	{
		move(velX, 0);
		if(velX < 0)
		{
			int overshoot;
			// The left limit tests x itself, the right limit the right edge; x = 990 with camera
			// left 1000 is moved back to 1000.
			if((overshoot = x - MainMidlet.getCameraLeft()) < 0)
				move(-overshoot, 0);
		} else
		if(velX > 0)
		{
			int overshoot;
			if((overshoot = getRight() - MainMidlet.getMaxCamera()) > 0)
				move(-overshoot, 0);
		}
		// The limit ±11520 keeps getFrameIndex() inside the 0 to 4 range of the muzzle tables.
		angle = MainMidlet.clampValue(angle + turnSpeed, -11520, 11520);
		updateAngle();
	}

	private boolean isRapidFire()
	{
		if(rapidFireTimer > 0) return true;
		return false;
	}

	private boolean isShielded()
	{
		if(shieldTimer > 0) return true;
		return false;
	}

	private final void updateAngle()
	{
		cosA = MainMidlet.cosOf(angle);
		sinA = MainMidlet.sinOf(angle);
	}

	private final int getFrameIndex()
	{
		// Worked values: angle 0 gives frame 2, angle 11520 gives 2 - ((46080 / 45) >> 8) / 2 = 0,
		// angle -11520 gives 4.
		return 2 - (4 * angle / 45 >> 8) / 2;
	}

	private final int getMuzzleX()
	{
		return x + muzzleDx[getFrameIndex()];
	}

	private final int getMuzzleY()
	{
		return y + muzzleDy[getFrameIndex()];
	}

	private final void fireShot()
	{
		shotDelay = isRapidFire() ? 2 : 3;
		MainMidlet.spawnEffect(0, getMuzzleX(), getMuzzleY(), (getProjectileSpeed(0) * cosA) >> 8, (getProjectileSpeed(0) * sinA) >> 8, 2);
	}

	public final void fireWeapon(int weapon)
	{
		int muzzleX = getMuzzleX();
		int muzzleY = getMuzzleY();
		int speedX = (getProjectileSpeed(0) * cosA) >> 8;
		int speedY = (getProjectileSpeed(0) * sinA) >> 8;
		if(weapon == 0)
			MainMidlet.spawnEffect(1, muzzleX, muzzleY, speedX, speedY, 2);
		else
		if(weapon == 1)
			MainMidlet.spawnEffect(2, muzzleX, muzzleY, speedX, speedY, 2);
		else
		if(weapon == 2)
			MainMidlet.spawnEffect(3, muzzleX, muzzleY, speedX, speedY, 2);
		else
		{
			// Any other weapon id starts a 90-frame shield, during which damage is cut to 75%.
			shieldTimer = 90;
			shieldFrame = 0;
		}
	}

	public final void onKey(int action)
	{
		// Action codes are the bits from GameCanvas.keyToAction: 16 toggles auto fire, 64 fires
		// the special weapon, 32 cycles weapons. Zeroing shotDelay makes the first auto shot come
		// on the next update.
		if(action == 16)
		{
			shotDelay = 0;
			autoFire = !autoFire;
			return;
		}
		if(action == 64)
		{
			if(chargeTimer >= 0)
				return;
			if(!MainMidlet.fireSpecial())
				return;
			int weapon;
			// Weapon 1 arms the charge burst that updatePlayer fires over the next frames; a new
			// special is refused while a burst runs.
			if((weapon = MainMidlet.getActiveWeapon()) == 1)
				chargeTimer = 9;
			else
				fireWeapon(weapon);
		} else
		if(action == 32)
			MainMidlet.cycleWeapon();
	}

	private void readInput()
	{
		int right = (GameCanvas.keyState & 8) != 0 ? 1 : 0;
		int left = (GameCanvas.keyState & 4) != 0 ? 1 : 0;
		// With both directions held, right wins; readInput is only reached while not dying, so
		// state 2 is never overwritten here.
		if(right != 0)
		{
			if(playerState == 1)
				setPlayerState(0);
			velX = 42;
		} else
		if(left != 0)
		{
			if(playerState == 1)
				setPlayerState(0);
			velX = -42;
		}
		if(right == 0 && left == 0)
		{
			setPlayerState(1);
			velX = 0;
		}
		int up = (GameCanvas.keyState & 1) != 0 ? 1 : 0;
		int down = (GameCanvas.keyState & 2) != 0 ? 1 : 0;
		if(up != 0)
			turnSpeed = 1912;
		else
		if(down != 0)
			turnSpeed = -1912;
		else
			turnSpeed = 0;
	}

	private void setPlayerState(int value)
	{
		playerState = value;
		setState(value);
	}

	public final void applyDamage(int damage)
	{
		if(MainMidlet.isCheatEnabled(1))
			return;
		// With integer rounding, 10 damage while shielded becomes 7.
		int taken = isShielded() ? (75 * damage) / 100 : damage;
		energy = MainMidlet.clampValue(energy - taken, 0, 400);
		if(energy == 0)
			die();
	}

	public final void die()
	{
		// The guard makes repeated fatal hits start the death animation and sound only once.
		if(isAlive())
		{
			setSpriteId(21);
			setAnimTable(29);
			setState(1);
			MainMidlet.playMusicOnce(MainMidlet.ensureMusic(53));
			playerState = 2;
		}
	}

	public final boolean isAlive()
	{
		if(playerState != 2) return true;
		return false;
	}

	public final void applyPickup(int pickup)
	{
		// Pickup 4 restores 100 energy up to 400, 5 recharges weapons, and any other id gives 180
		// frames of rapid fire.
		if(pickup == 4)
			energy = MainMidlet.clampValue(energy + 100, 0, 400);
		else
		if(pickup == 5)
			MainMidlet.rechargeWeapons();
		else
			rapidFireTimer = 180;
	}

	public final void think()
	{
		advanceFrame();
		if(flashTimer > 0)
			flashTimer--;
		if(kind == 0)
			updateRaider();
		else
		if(kind == 1)
			updateSwooper();
		else
		if(kind == 2)
			updateChaser();
		else
		if(kind == 3)
			tryFire();
		else
			updateBounce();
	}

	public final void tryFire()
	{
		if(canFire() && collidesWith(MainMidlet.player))
			shoot();
	}

	public final void updateBounce()
	{
		// Phase 0 bounces within the camera range and between y 896 and 0x700 until cooldown runs
		// out; phase 1 then moves at velY = speed until past 0x700; the death phase is removed
		// when its animation wraps.
		if(phase == 0)
		{
			move(velX, velY);
			if(getLeft() < MainMidlet.getCameraLeft() && velX < 0)
				velX = -velX;
			if(getRight() > MainMidlet.getMaxCamera() && velX > 0)
				velX = -velX;
			if(y < 896 || getBottom() > 0x700)
				velY = -velY;
			if(--cooldown < 0)
			{
				velX = 0;
				velY = getSpeed();
				setPhase(1);
			}
		} else
		if(phase == 1)
		{
			move(velX, velY);
			if(y > 0x700)
				remove();
		} else
		if(frame == 0)
			remove();
	}

	public final void updateRaider()
	{
		if(variant == 4)
		{
			// Variant 4 raiders, spawned by swoopers, descend each frame; landing in phase 0 turns
			// one into a variant 0 raider that starts shooting, while one killed on the way is
			// removed on landing.
			move(0, -getSpeed());
			if(y < 0)
			{
				setPositionAligned(x, 0, 32);
				if(phase == 0)
				{
					variant = 0;
					setPhase(2);
				} else
				if(phase == 3)
					remove();
			}
		} else
		if(variant == 3)
		{
			// Once at or left of the player's x it uses attack 10: damage to the player and its
			// own explosion.
			if(phase == 0)
				if(x > MainMidlet.player.x)
					move(-getSpeed(), 0);
				else
					shoot();
		} else
		if(phase == 0)
		{
			if(x > targetX)
				move(-getSpeed(), 0);
			else
				setPhase(2);
		} else
		if(phase == 1)
		{
			if(x > MainMidlet.player.x)
				flip = 0;
			else
				flip = 2;
			if(--cooldown < 0)
				setPhase(2);
		} else
		if(phase == 2)
		{
			if(frame == 0)
			{
				shoot();
				setPhaseWithTimer(1, getFireDelay());
			}
		} else
		if(phase == 3 && frame == 0)
			remove();
	}

	public final void updateSwooper()
	{
		if(phase == 0)
			if(getRight() > targetX)
			{
				move(-getSpeed(), 0);
				timer -= getSpeed();
				if(timer < 0)
				{
					timer = 2048;
					shoot();
				}
			} else
				remove();
	}

	public final void updateChaser()
	{
		if(phase == 0)
		{
			if(x > targetX)
				move(-getSpeed(), 0);
			else
				setPhase(2);
		} else
		if(phase == 1)
		{
			if(--cooldown < 0)
				setPhase(2);
		} else
		if(phase == 2 && frame == 0)
		{
			shoot();
			setPhaseWithTimer(1, getFireDelay());
		}
	}

	private void shoot()
	{
		GameSprite sprite = null;
		int attack = getAttackKind();
		int left = getLeft();
		int centerY = getCenterY();
		int speed = getProjectileSpeed(attack);
		if(attack == 11 || attack == 10)
		{
			MainMidlet.player.applyDamage(getDamageValue(attack));
			explode();
		} else
		if(attack == 12)
		{
			sprite = new GameSprite();
			sprite.spawnRaider(x, y, 4, 200, 0);
			MainMidlet.addSprite(sprite);
			MainMidlet.beginPendingAction();
		} else
		if(attack == 8)
			MainMidlet.spawnEffect(attack, x, y, 0, speed, 16);
		else
		if(attack == 9)
		{
			int steps;
			// steps is the frame count to reach the player's right edge; with velY falling by 10,
			// n frames end 5n above the start. Distance 420 at speed 42 gives n = 10, lift = 50,
			// ending 50 higher.
			int stepCount = Math.abs(steps = (MainMidlet.player.getRight() - left) / speed);
			int lift = (stepCount * 10) / 2;
			MainMidlet.spawnEffect(attack, left, y, steps < 0 ? -speed : speed, lift, 32);
		} else
		if(attack != -1)
		{
			// aim at the player: the longer axis gets a unit step of 256
			int dx = MainMidlet.player.x - left;
			int dy = MainMidlet.player.getCenterY() - centerY;
			int stepX;
			int stepY;
			if(Math.abs(dx) > Math.abs(dy))
			{
				int axisX;
				if((axisX = dx != 0 ? dx : 256) < 0)
					stepX = -1 << 8;
				else
					stepX = 1 << 8;
				// E.g. dx = 300, dy = 100: stepX = 256, stepY = 25600 / 300 = 85, so at speed 105
				// the shot moves 105 on x and 34 on y per frame. The 256 fallback applies only
				// when dx and dy are both 0, avoiding a division by zero.
				stepY = (dy << 8) / Math.abs(axisX);
			} else
			{
				int axisY;
				if((axisY = dy != 0 ? dy : 256) < 0)
					stepY = -1 << 8;
				else
					stepY = 1 << 8;
				stepX = (dx << 8) / Math.abs(axisY);
			}
			MainMidlet.spawnEffect(attack, left, centerY, (stepX * getProjectileSpeed(attack)) >> 8, (stepY * getProjectileSpeed(attack)) >> 8, 2);
		}
	}

	public final void takeDamage(int damage)
	{
		health -= damage;
		flashTimer++;
		if(health <= 0)
			explode();
	}

	public final void remove()
	{
		// shoot calls beginPendingAction when it spawns a raider; mines and turrets skip
		// endPendingAction here.
		if(kind != 3 && kind != 4)
			MainMidlet.endPendingAction();
		MainMidlet.removeSprite(this);
	}

	private void explode()
	{
		MainMidlet.playMusicOnce(MainMidlet.ensureMusic(deathSounds[kind]));
		MainMidlet.addPoints(getKillPoints());
		// Turret variants 0 to 3 unlock that weapon, higher variants go to applyPickup, e.g.
		// variant 6 gives rapid fire; updateBounce removes the turret after its phase 3 animation.
		if(kind == 4)
		{
			if(variant <= 3)
				MainMidlet.unlockWeapon(variant);
			else
				MainMidlet.player.applyPickup(variant);
			setPhase(3);
		} else
		if(kind == 0 && variant != 3 && health <= 0)
		{
			setPhase(3);
		} else
		{
			MainMidlet.playVibrate(100);
			MainMidlet.spawnExplosion(x, y, getDeathExplosion());
			remove();
		}
	}

	public final boolean canFire()
	{
		// True only while spawnDelay is zero or below and not dying.
		if(phase != 3 && spawnDelay <= 0) return true;
		return false;
	}

	public final int getDeathExplosion()
	{
		return deathExplosions[kind];
	}

	public final int getKillPoints()
	{
		return killPoints[kind][variant];
	}

	public final int getMaxHealth()
	{
		return maxHealth[kind][variant];
	}

	public final int getAttackKind()
	{
		return attackKinds[kind][variant];
	}

	private int getSpeed()
	{
		return speeds[kind][variant];
	}

	private int getFireDelay()
	{
		return fireDelays[kind][variant];
	}

	public final void initPlayer(int x1, int y1)
	{
		energy = 400;
		angle = 0;
		chargeTimer = -1;
		setSpriteId(13);
		setAnimTable(22);
		setPosition(x1, y1);
		updateAngle();
		setPlayerState(1);
	}
}
