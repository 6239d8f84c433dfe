/*
 * Holds the position, sprite state and combat stats of one game object, and draws it. getBounds
 * rebuilds a shared {x, y, width, height} box centred on posX, with its bottom edge at posY. paint
 * picks a sprite-sheet cell from type, action and side. It also advances per-draw state: the walk
 * frame, the one-frame action 5 and the effect timer. update returns the unit to its spawn point
 * and default modes, scaling stats by GameCanvas.difficulty in state 1.
 */
import javax.microedition.lcdui.Graphics;

public class Unit
{
	public byte effectType;
	public byte effectTimer;
	public short phase;
	public byte state;
	public byte facing;
	public byte flagA;
	public byte action = 0;
	public int posX;
	public int posY;
	public int width;
	public int height;
	public int prevX;
	public int prevY;
	/**
	 * Reused box in the {x, y, width, height} order that Gfx.collides reads. getBounds overwrites
	 * it in place, so an earlier result held by a caller changes too.
	 */
	public int[] bounds;
	public byte slot;
	public byte side;
	public short frame;
	public short type;
	public int imageIndex;
	public byte recoverTimer;
	public byte moveStep;
	public int savedMode;
	public int nextMode;
	public byte defaultAction;
	public byte pendingAction;
	public int spawnX;
	public int spawnY;
	public boolean inactive;
	public boolean frozen;
	public byte controller;
	public byte range;
	public boolean hurtsOnTouch;
	public byte health;
	public byte cooldown;
	public short score;
	public byte speed;
	public Entity mover;
	public short nextPhase;
	public int step = 1;
	public int hp;
	public int maxHp;
	public short attack;
	public short defense;
	public byte hitChance;
	public byte critChance;
	private int spare;
	public byte variant;
	public short defaultPhase;
	public byte defaultMode;
	public byte depth;
	public byte recoverTime;
	public int wanderRadius;
	private int cachedWidth;
	private int cachedHeight;
	
	/**
	 * variant is drawn from 0 to 3, and update copies it into side. side selects the sprite row
	 * and the arc direction in paint, so each unit gets a random one of four rows.
	 */
	public Unit(short type)
	{
		this.effectType = (byte) -1;
		this.phase = (short) -1;
		this.state = (byte) -1;
		this.facing = (byte) 1;
		this.action = (byte) 0;
		this.posX = -1;
		this.posY = -1;
		this.width = 0;
		this.height = 0;
		this.prevX = -1;
		this.prevY = -1;
		this.slot = (byte) 0;
		this.side = (byte) 2;
		this.frame = (short) 0;
		this.type = (short) 0;
		this.recoverTimer = (byte) 0;
		this.moveStep = (byte) 0;
		this.savedMode = -1;
		this.nextMode = 0;
		this.defaultAction = (byte) 0;
		this.pendingAction = (byte) 0;
		this.spawnX = -1;
		this.spawnY = -1;
		this.variant = (byte) Gfx.randomInt(4);
		this.defaultPhase = (short) -1;
		this.defaultMode = (byte) 0;
		this.inactive = false;
		this.frozen = false;
		this.controller = (byte) -1;
		this.range = (byte) -1;
		this.hurtsOnTouch = false;
		this.health = (byte) 0;
		this.cooldown = (byte) 0;
		
		
		
		this.score = (short) 0;
		this.speed = (byte) 0;
		this.mover = new Entity();
		this.nextPhase = (short) -1;
		step = 1;
		this.hp = -1;
		this.maxHp = -1;
		this.attack = (short) 0;
		this.defense = (short) 0;
		this.hitChance = (byte) 0;
		this.critChance = (byte) 0;
		
		this.type = type;
		this.bounds = new int[4];
		bounds[2] = 16; //box width
		bounds[3] = 8; //box height
	}
	
	/**
	 * getBounds and the side arcs in paint both read bounds, so neither may run after this.
	 */
	public void release() {
		this.bounds = null;
	} 
	
	/**
	 * Outside state 9 the box is 16 by 8. In state 9, type 60 gets 8 by 8, type 9 gets 16 by 16,
	 * and other types keep the size from the previous call. Example: posX 40 and posY 100 with a
	 * 16 by 8 box give {32, 92, 16, 8}.
	 */
	public int[] getBounds() 
	{
		if (state != 9) {
			bounds[2] = 16;
			bounds[3] = 8;
		} else if (this.type == 60)
		{
			bounds[2] = 8;
			bounds[3] = 8;
		} else if (this.type == 9) {
			bounds[2] = 16;
			bounds[3] = 16;
		}
		
		bounds[0] = posX - (bounds[2] >> 1);
		bounds[1] = posY - bounds[3];
		
		return bounds;
	}
	
	
	/**
	 * Offsets select a cell in StageView.images laid out in columns of width pixels and rows of
	 * height pixels, with side as the row. Shifting the image left n widths and up side heights
	 * under a width-by-height clip shows column n. The clip is reset to the full screen after each
	 * clipped draw.
	 */
	public void paint(Graphics g, int viewX, int viewY)
	{
		// State 9 draws nothing and also skips the effect timer, so effects pause in this state.
		if (this.state == 9) {
			return;
		}
		
		if(this.type == 9 || this.action != 0 && (this.type == 8 || this.type == 3 || this.type == 4))
		{
			g.drawImage(StageView.images[this.type], this.posX - viewX - (this.width >> 1), this.posY - viewY - this.height, 20);
		}
		else if (type == 5) {
			if (this.action != 0) {
				g.setClip(this.posX - viewX - (this.width >> 1), this.posY - viewY - this.height, this.width, this.height);
				g.drawImage(StageView.images[this.type], this.posX - viewX - (this.width >> 1) - this.width, this.posY - viewY - 3 * this.height, 20);
				g.setClip(0, 0, 128, 160);
			}
		}
		else if(this.type == 60) {
			if(this.action != 0) {
				g.setColor(16711680);
				g.fillArc(this.posX - viewX - 4, this.posY - viewY - 12, 8, 8, 0, 360);
				g.setColor(16776960);
				g.fillArc(this.posX - viewX - 2, this.posY - viewY - 10, 4, 4, 0, 360);
			} 
		}
		else if(this.action != 0 && this.action != 6 && (this.recoverTimer > 0 && (GameCanvas.frameCounter & 1) == 0 || this.recoverTimer == 0)) {
			// Reached for actions other than 0 and 6. While recoverTimer is positive, the unit is
			// drawn only on even frameCounter values, which makes it blink.
			g.setClip(this.posX - viewX - (this.width >> 1), this.posY - viewY - this.height, this.width, this.height);
			int sprite;
			if(this.type == 6) {
				sprite = this.type - 1;
			} else {
				sprite = this.type;
			}

			if(this.action == 3 || this.action == 2) {
				g.drawImage(StageView.images[sprite], this.posX - viewX - (this.width >> 1) - this.width, this.posY - viewY - this.height - this.side * this.height, 20);
			} else if(this.action == 4) {
				// frame advances on every draw, so the column cycles 0, 1, 2, 0 as frame goes 0,
				// 1, 2, 3.
				g.drawImage(StageView.images[sprite], this.posX - viewX - (this.width >> 1) - this.frame++ % 3 * this.width, this.posY - viewY - this.height - this.side * this.height, 20);
			} else if(this.action == 5) {
				// Types 0 and 6 take their action 5 pose from the next image with a 24-pixel clip.
				// Type 2 uses column 1 and type 7 uses column 3.
				if(this.type == 0 || this.type == 6) {
					g.setClip(this.posX - viewX - 12, this.posY - viewY - this.height, 24, this.height);
					g.drawImage(StageView.images[sprite + 1], this.posX - viewX - 12, this.posY - viewY - this.height - this.side * this.height, 20);
				} else if(this.type == 2) {
					g.drawImage(StageView.images[sprite], this.posX - viewX - (this.width >> 1) - this.width, this.posY - viewY - this.height - this.side * this.height, 20);
				} else if(this.type == 7) {
					g.drawImage(StageView.images[sprite], this.posX - viewX - (this.width >> 1) - this.width * 3, this.posY - viewY - this.height - this.side * this.height, 20);
				}
			}

			g.setClip(0, 0, 128, 160);
			// MIDP arcs start at 3 o'clock and turn counter-clockwise. So side 0 draws the upper
			// half, 1 the right, 2 the lower and 3 the left, as three arcs one pixel apart sized
			// by range.
			if(this.action == 5 && this.controller == 1) {
				if(this.type == 0) {
					g.setColor(9437183);
				} else {
					g.setColor(16711680);
				}

				if(this.side == 0) {
					g.drawArc(this.posX - viewX - (this.width >> 1), this.posY - 8 - viewY - this.bounds[3] - this.range - 2, this.width, this.range - 4 << 1, 0, 180);
					g.drawArc(this.posX - viewX - (this.width >> 1), this.posY - 8 - viewY - this.bounds[3] - this.range - 1, this.width, this.range - 2 << 1, 0, 180);
					g.drawArc(this.posX - viewX - (this.width >> 1), this.posY - 8 - viewY - this.bounds[3] - this.range, this.width, this.range << 1, 0, 180);
				} else if(this.side == 1) {
					g.drawArc(this.posX - viewX + (this.width >> 1) - this.range + 2, this.posY - 8 - viewY - this.bounds[3], this.range << 1, this.bounds[3], -90, 180);
					g.drawArc(this.posX - viewX + (this.width >> 1) - this.range + 1, this.posY - 8 - viewY - this.bounds[3], this.range << 1, this.bounds[3], -90, 180);
					g.drawArc(this.posX - viewX + (this.width >> 1) - this.range, this.posY - 8 - viewY - this.bounds[3], this.range << 1, this.bounds[3], -90, 180);
				} else if(this.side == 2) {
					g.drawArc(this.posX - viewX - (this.width >> 1), this.posY - 8 - viewY - this.range + 2, this.width, this.range << 1, -180, 180);
					g.drawArc(this.posX - viewX - (this.width >> 1), this.posY - 8 - viewY - this.range + 1, this.width, this.range << 1, -180, 180);
					g.drawArc(this.posX - viewX - (this.width >> 1), this.posY - 8 - viewY - this.range, this.width, this.range << 1, -180, 180);
				} else if(this.side == 3) {
					g.drawArc(this.posX - viewX - (this.width >> 1) - this.range + 2, this.posY - 8 - viewY - this.bounds[3], this.range - 4 << 1, this.bounds[3], 90, 180);
					g.drawArc(this.posX - viewX - (this.width >> 1) - this.range + 1, this.posY - 8 - viewY - this.bounds[3], this.range - 2 << 1, this.bounds[3], 90, 180);
					g.drawArc(this.posX - viewX - (this.width >> 1) - this.range, this.posY - 8 - viewY - this.bounds[3], this.range << 1, this.bounds[3], 90, 180);
				}
			}
			// Action 5 lasts one drawn frame, then becomes 3. For a recovering unit on an odd frame
			// this block is skipped, so action 5 stays.
			if (this.action == 5) {
				this.action = 3;
				this.pendingAction = this.defaultAction;
			}
		}

		// Action 2 adds a white bubble above the head with a red exclamation mark, anchored top
		// and horizontally centred.
		if(this.action == 2) {
			g.setColor(16777215);
			g.fillArc(this.posX - viewX - 6, this.posY - viewY - this.height - 12, 12, 12, 0, 360);
			g.setColor(0);
			g.drawArc(this.posX - viewX - 6, this.posY - viewY - this.height - 12, 12, 12, 0, 360);
			g.setFont(GameCanvas.menuFont);
			g.setColor(16711680);
			g.drawString("!", this.posX - viewX, this.posY - viewY - this.height - 12 + 1, 17);
		}

		// effectTimer drops once per paint before it is checked. An effect started at 3 therefore
		// sees 2, 1, 0 and is cleared on the draw that reaches 0.
		if(this.effectType >= 0) {
			--this.effectTimer;
			if(this.effectType == 10) {
				if(this.effectTimer == 1) {
					g.setColor(16777215);
					g.fillArc(this.posX - viewX - 4, this.posY - viewY - (this.height >> 1) - 4, 8, 8, 0, 360);
				} else if(this.effectTimer == 0) {
					g.drawImage(StageView.images[10], this.posX - viewX - 3, this.posY - viewY - (this.height >> 1) - 3, 20);
				}
			} else if(this.effectType == 11) {
				g.setClip(this.posX - viewX - 8, this.posY - viewY - 16, 16, 16);
				// The column is 3 - effectTimer in 16-pixel steps, so timer 2, 1, 0 shows columns
				// 1, 2, 3.
				g.drawImage(StageView.images[11], this.posX - viewX - 8 - (3 - this.effectTimer << 4), this.posY - viewY - 16, 20);
				g.setClip(0, 0, 128, 160);
				if(this.effectTimer == 0) {
					this.action = 0;
					this.nextMode = this.savedMode;
				}
			} else if(this.effectType == 12) {
				g.setClip(this.posX - viewX - 8, this.posY - viewY - 16, 16, 16);
				g.drawImage(StageView.images[12], this.posX - viewX - 8 - (3 - this.effectTimer << 4), this.posY - viewY - 16, 20);
				g.setClip(0, 0, 128, 160);
				// For type 7, the reset to full hp, current position, default side and default
				// mode repeats on every draw while effect 12 runs.
				if(this.type == 7) {
					this.hp = this.maxHp;
					this.prevX = this.posX;
					this.prevY = this.posY;
					this.side = this.variant;
					this.action = this.defaultMode;
				}
			}

			if(this.effectTimer == 0) {
				this.effectType = -1;
			}
		}
	}
	
	public void setType(short type)
	{
		this.type = type;
	}
	
	public void update()
	{
		// prevX and prevY are set to the spawn point as well, so previous and current position
		// match afterwards.
		this.posX = this.spawnX;
		this.posY = this.spawnY;
		this.prevX = this.posX;
		this.prevY = this.posY;
		if (state == 1) {
			if(GameCanvas.difficulty == 0) {
				// Scaling happens in place, so repeated calls compound: 10 becomes 8 here and 15
				// below. The -1 sentinel becomes 0 here and -2 below, so hp is then set.
				maxHp = (maxHp << 2) / 5;
				attack -= step;
				defense -= step;
			} else if (GameCanvas.difficulty == 2) {
				// Hard difficulty raises attack and defense by step, and the byte chances by 5 and
				// 10.
				maxHp = (maxHp * 3) >> 1;
				attack += step;
				defense += step;
				critChance += 5;
				hitChance += 10;
			}
		}
		// Types 0 and 2 keep their current hp.
		if (type != 0 && type != 2) {
			// A maxHp of -1 means none was set, and hp is left as it is.
			if (maxHp != -1) { 
			hp = maxHp;
		}
		}
		// nextPhase, side and action return to their defaults, so side goes back to the random
		// variant.
		this.nextPhase = this.defaultPhase;
		this.side = this.variant;
		this.action = this.defaultMode;
	}
}
