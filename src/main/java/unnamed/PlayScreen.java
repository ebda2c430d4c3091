/*
 * Runs one level of a tile game screen. init loads images for the level's group of three, lays out
 * tiles in one of three shapes, hands types 0, 1 and 2 to randomly chosen tiles, builds a
 * three-sequence animation from a ten-frame strip and enters phase 1. update drives m_phase: 0
 * moves the pourer and tests the target cup for a hit, 1 only advances the animation, 2 waits for
 * animation 2 to finish a loop, 3 starts a pour every 750 ms. paint draws the animation, the
 * tiles, the pourer in phase 0 and the last type's icon, with shared state kept on game and
 * game.scene.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayScreen extends BaseScreen {

	/**
	 * Index of the tile that phase 0 tests for a hit through game.scene.getBubble.
	 */
	int targetIndex;

	public boolean input_holding = false;
	public int hitCount = 0;
	private Image img_tiles;
	Image iconTwo;
	Image iconOne;
	Image iconThree;
	/**
	 * Leftover delta_ms below 750 carried between phase 3 updates.
	 */
	private long frac_ms;
	public int last_hit_index;
	/**
	 * Set to bubbles.length by layoutTiles and lowered once per accepted hit.
	 */
	public int remaining;
	/**
	 * Row tile count and tile x are fields, so a row whose branch sets neither reuses the values
	 * from the previous row or call.
	 */
	private int rowSize;
	private int cupX;
	int runStep = 0;
	int runLength = 0;
	int direction = 1;
	public AnimatedSprite aux;
	int targetX;
	Random random;
	/**
	 * Pour fill at which phase 0 starts a bonus pour over with the player's last throwOffset.
	 */
	public int bonusX = 100;
	/**
	 * init hands typesToPlace special types from typePool to cups drawn from slotPool.
	 */
	private Vector typePool;
	private Vector slotPool;
	private int typesToPlace = 3;
	private int typePick;
	private int pickedType;
	private int slotPick;
	private int pickedSlot;
	private Random rng = new Random();

	public PlayScreen(GameCanvas ctx) {
		super(ctx);
		this.pourer = new ThrownBall();
		this.random = new Random();
	}

	public final void init() {
		
		// Must run before layoutTiles, which gives every tile the background loaded here.
		this.loadAssets();

		rowTop = 95;

		cellWidth = 21;

		cellHeight = 7;

		pourer.setAnimation(8);
		pourer.mode = 1;
		
		// layoutTiles is keyed on targetCount and has to fill every one of its targetCount slots;
		// each level group passes the same count, with chosenIndex picking the shape.
		bubbles = new Bubble[targetCount];
		
		switch (game.stage) {
			//level 1
			case 1:
			case 4:
			case 7:
				layoutTiles(targetCount, game.scene.chosenIndex);
				break;
			//level 2
			case 2:
			case 5:
			case 8:
				layoutTiles(targetCount, game.scene.chosenIndex);
				break;
			//level 3
			case 3:
			case 6:
			case 9:
				layoutTiles(targetCount, game.scene.chosenIndex);
				break;
		}
		
		if (game.stage == 1 || game.stage == 4 || game.stage == 7) {
			game.scene.filledCount = 0;

		} else if (game.stage == 2 || game.stage == 5 || game.stage == 8) {
			game.scene.filledCount = 0;

		} else if (game.stage == 3 || game.stage == 6 || game.stage == 9) {
			game.scene.filledCount = 0;

		}

		this.typePool = new Vector();

		this.slotPool = new Vector();

		// Types 0, 1 and 2; each pass of the loop below removes the type it uses, so none repeats.
		for (int i = 0; i < 3; i++) {

			this.typePool.addElement(new Integer(i));
		}
		
		// Slot numbers index bubbles, so the group's count of 6, 10 or 15 has to stay within
		// targetCount.
		if (game.stage == 1 || game.stage == 4 || game.stage == 7) {
			for (int j = 0; j < 6; j++) {
				this.slotPool.addElement(new Integer(j));
			}

		} else if (game.stage == 2 || game.stage == 5 || game.stage == 8) {
			for (int j = 0; j < 10; j++) {
				this.slotPool.addElement(new Integer(j));
			}

		} else if (game.stage == 3 || game.stage == 6 || game.stage == 9) {
			for (int j = 0; j < 15; j++) {
				this.slotPool.addElement(new Integer(j));
			}

		}

		// hand out distinct types to randomly chosen tiles
		while (this.typesToPlace > 0) {
			
			// The remainder lies in -(size-1)..size-1 and abs folds it to 0..size-1; nextInt -7
			// with size 3 gives -1, then 1.
			this.typePick = Math.abs(this.rng.nextInt()
			        % this.typePool.size());
			this.pickedType = Integer.parseInt(this.typePool.elementAt(
			        this.typePick).toString());
			this.typePool.removeElementAt(this.typePick);

			this.slotPick = Math.abs(this.rng.nextInt()
			        % this.slotPool.size());
			this.pickedSlot = Integer.parseInt(this.slotPool.elementAt(
			        this.slotPick).toString());
			this.slotPool.removeElementAt(this.slotPick);

			// Slots are removed as they are used, so no tile receives two types.
			this.bubbles[this.pickedSlot].type = this.pickedType;

			this.typesToPlace--;
		}

		this.img_tiles = null;

		if (game.stage == 1 || game.stage == 2 || game.stage == 3) {
			img_tiles = ImageLoader.load(ImageLoader.TILES_A);

		} else if (game.stage == 4 || game.stage == 5 || game.stage == 6) {
			img_tiles = ImageLoader.load(ImageLoader.TILES_B);

		} else if (game.stage == 7 || game.stage == 8 || game.stage == 9) {
			img_tiles = ImageLoader.load(ImageLoader.TILES_C);

		}

		// The sheet holds ten frames of equal width side by side; a 210-pixel strip gives 21-pixel
		// frames.
		int tmp_tile_width = img_tiles.getWidth() / 10;
		int tmp_tile_height = img_tiles.getHeight();

		SpriteSheet sheet = new SpriteSheet(1);

		int[] arg2 = new int[10];
		// One value per column, the first 1200 and the rest 200; widths and heights below are the
		// same for every column.
		arg2[0] = 1200;
		arg2[1] = 200;
		arg2[2] = 200;
		arg2[3] = 200;
		arg2[4] = 200;
		arg2[5] = 200;
		arg2[6] = 200;
		arg2[7] = 200;
		arg2[8] = 200;
		arg2[9] = 200;

		int[] arg3 = new int[10];
		arg3[0] = tmp_tile_width;
		arg3[1] = tmp_tile_width;
		arg3[2] = tmp_tile_width;
		arg3[3] = tmp_tile_width;
		arg3[4] = tmp_tile_width;
		arg3[5] = tmp_tile_width;
		arg3[6] = tmp_tile_width;
		arg3[7] = tmp_tile_width;
		arg3[8] = tmp_tile_width;
		arg3[9] = tmp_tile_width;

		int[] arg4 = new int[10];
		arg4[0] = tmp_tile_height;
		arg4[1] = tmp_tile_height;
		arg4[2] = tmp_tile_height;
		arg4[3] = tmp_tile_height;
		arg4[4] = tmp_tile_height;
		arg4[5] = tmp_tile_height;
		arg4[6] = tmp_tile_height;
		arg4[7] = tmp_tile_height;
		arg4[8] = tmp_tile_height;
		arg4[9] = tmp_tile_height;

		int[] arg5 = new int[3];
		// Frames 1, 2, 3 for the first sequence; the second and third lists below both end on
		// frame 0.
		arg5[0] = 1;
		arg5[1] = 2;
		arg5[2] = 3;

		sheet.addFrames(img_tiles, arg2, arg3, arg4, arg5);

		arg2 = new int[10];
		arg2[0] = 600;
		arg2[1] = 600;
		arg2[2] = 600;
		arg2[3] = 600;
		arg2[4] = 600;
		arg2[5] = 600;
		arg2[6] = 600;
		arg2[7] = 600;
		arg2[8] = 600;
		arg2[9] = 600;

		arg3 = new int[10];
		arg3[0] = tmp_tile_width;
		arg3[1] = tmp_tile_width;
		arg3[2] = tmp_tile_width;
		arg3[3] = tmp_tile_width;
		arg3[4] = tmp_tile_width;
		arg3[5] = tmp_tile_width;
		arg3[6] = tmp_tile_width;
		arg3[7] = tmp_tile_width;
		arg3[8] = tmp_tile_width;
		arg3[9] = tmp_tile_width;

		arg4 = new int[10];
		arg4[0] = tmp_tile_height;
		arg4[1] = tmp_tile_height;
		arg4[2] = tmp_tile_height;
		arg4[3] = tmp_tile_height;
		arg4[4] = tmp_tile_height;
		arg4[5] = tmp_tile_height;
		arg4[6] = tmp_tile_height;
		arg4[7] = tmp_tile_height;
		arg4[8] = tmp_tile_height;
		arg4[9] = tmp_tile_height;

		arg5 = new int[5];
		arg5[0] = 0;
		arg5[1] = 4;
		arg5[2] = 5;
		arg5[3] = 6;
		arg5[4] = 0;
		sheet.addFrames(img_tiles, arg2, arg3, arg4, arg5);

		arg2 = new int[10];
		arg2[0] = 400;
		arg2[1] = 400;
		arg2[2] = 400;
		arg2[3] = 400;
		arg2[4] = 400;
		arg2[5] = 400;
		arg2[6] = 400;
		arg2[7] = 400;
		arg2[8] = 400;
		arg2[9] = 400;

		arg3 = new int[10];
		arg3[0] = tmp_tile_width;
		arg3[1] = tmp_tile_width;
		arg3[2] = tmp_tile_width;
		arg3[3] = tmp_tile_width;
		arg3[4] = tmp_tile_width;
		arg3[5] = tmp_tile_width;
		arg3[6] = tmp_tile_width;
		arg3[7] = tmp_tile_width;
		arg3[8] = tmp_tile_width;
		arg3[9] = tmp_tile_width;

		arg4 = new int[10];
		arg4[0] = tmp_tile_height;
		arg4[1] = tmp_tile_height;
		arg4[2] = tmp_tile_height;
		arg4[3] = tmp_tile_height;
		arg4[4] = tmp_tile_height;
		arg4[5] = tmp_tile_height;
		arg4[6] = tmp_tile_height;
		arg4[7] = tmp_tile_height;
		arg4[8] = tmp_tile_height;
		arg4[9] = tmp_tile_height;

		arg5 = new int[6];
		arg5[0] = 6;
		arg5[1] = 7;
		arg5[2] = 8;
		arg5[3] = 9;
		arg5[4] = 6;
		arg5[5] = 0;

		sheet.addFrames(img_tiles, arg2, arg3, arg4, arg5);

		// Animation 1 is the looping one that update falls back to after animation 0 and that
		// phase 2 restores when the scene's bonusActive is set.
		this.aux = new AnimatedSprite(sheet, 0, 0);

		this.aux.setSequence(1, true);

		// Nothing in update leaves phase 1, so the screen idles there until m_phase is set from
		// outside update.
		this.m_phase = 1;
	} // init

	/**
	 * count is the tile count (6, 10 or 15) and shape is 0, 1 or 2; rows start at rowTop and
	 * step down by cellHeight + 1 = 8, each tile getting background, width 30 and height 7, and
	 * any other count or shape places nothing.
	 */
	private void layoutTiles(int count, int shape) {
		
		int idx = 0;
		int x = 0; // tile x pos
		int y = rowTop;
		
		switch(count) {
			case 6: 
				switch (shape) {
					case 1:
						// rowLimit - 1 rows of rowLimit tiles from x = (240 - 21)/2 - 21 = 88;
						// rowLimit 3 gives 2 rows of 3 = 6.
						for (int l_row = rowLimit - 1; l_row > 0; l_row--) {
							
							x = (240 - cellWidth) / 2;
							x = x - cellWidth;
	
							for (int u = 0; u < rowLimit; u++) {
								
								bubbles[idx] = new Bubble();
								bubbles[idx].image = background;
	
								bubbles[idx].width = 30;
								bubbles[idx].height = 7;
								bubbles[idx].setPosition(x + (u * cellWidth), y);
								idx++;
								
							}
							y += cellHeight + 1;
							remaining = bubbles.length;
						}
						break;
					case 2:
						// Rows of 2, 3 and 1 tiles for k = 3, 2, 1, so rowLimit 3 fills 6; any
						// other k keeps the previous rowSize.
						for (int k = rowLimit; k > 0; k--) {
							
							if (k == 3) rowSize = k - 1;
							else if (k == 2) rowSize = k + 1;
							else if (k == 1) rowSize = k;
							
							x = (240 - (k * cellWidth)) / 2;
							x += (cellWidth / 2);
							
							for (int l = 0; l < rowSize; l++) {
								
								bubbles[idx] = new Bubble();
								bubbles[idx].image = background;
	
								bubbles[idx].width = 30;
								bubbles[idx].height = 7;
								
								// With cellWidth 21, k 3 places x 98 and 119, k 2 places 88,
								// 109, 130 and k 1 places 109, offsetting alternate rows by half a
								// tile.
								if (k == 3) cupX = x + (l * cellWidth);
								else if (k == 2) cupX = x + (l * cellWidth) - cellWidth;
								else if (k == 1) cupX = x + (l * cellWidth) - (cellWidth / 2);
								bubbles[idx].setPosition(cupX, y);
								idx++;
							}
							y += cellHeight + 1;
							
							remaining = bubbles.length;
						}
						break;
					case 0:
						// A triangle narrowing by one tile per row, centred with (240 - k*21)/2;
						// rowLimit 3 gives 3 + 2 + 1 = 6 with rows starting at 88, 99, 109.
						for (int k = rowLimit; k > 0; k--) {
							
							x = (240 - (k * cellWidth)) / 2;
	
							for (int l = 0; l < k; l++) {
								
								bubbles[idx] = new Bubble();
								bubbles[idx].image = background;
								
								bubbles[idx].width = 30;
								bubbles[idx].height = 7;
								bubbles[idx].setPosition(x + (l * cellWidth), y);
								idx++;
								
							}
							y += cellHeight + 1;
							remaining = bubbles.length;
						}
					break;
				} 
				
			break;
			case 10:
				switch (shape) {
					case 1:
						for (int l_row = rowLimit - 1; l_row > 0; l_row--) {
							
							// With rowLimit 4, rows l_row 3, 2, 1 hold 3, 4, 3 tiles starting at x
							// 88, 78, 88, making 10.
							if (l_row == (rowLimit - 2)) {
								x = (240 - (l_row * cellWidth)) / 2;
								x = x - cellWidth;
								rowSize = rowLimit;
								
							} else {
								x = (240 - cellWidth) / 2;
								x = x - cellWidth;
								rowSize = rowLimit - 1;
							}
							
	
							for (int u = 0; u < rowSize; u++) {
								
								bubbles[idx] = new Bubble();
								bubbles[idx].image = background;
	
								bubbles[idx].width = 30;
								bubbles[idx].height = 7;
								bubbles[idx].setPosition(x + (u * cellWidth), y);
								idx++;
								
							}
							y += cellHeight + 1;
							remaining = bubbles.length;
						}
						break;
					case 2:
						for (int k = rowLimit; k > 0; k--) {
							
							// With rowLimit 4, k 4 and 1 give 2 tiles from x 98 and k 3 and 2 give
							// 3 tiles from 88: 2 + 3 + 3 + 2 = 10.
							if ((k != rowLimit) && (k != rowLimit - 3)){
								
								if ((k == rowLimit - 1) || (k == rowLimit - 2)) {
									
									x = (240 - cellWidth) / 2;
									x = x - cellWidth;
									rowSize = rowLimit - 1;
								}
								
							} else {
								
								x = (240 - cellWidth) / 2;
								x = x - cellWidth;
								x += (cellWidth / 2);
								
								rowSize = rowLimit - 2;
							}
							
							for (int l = 0; l < rowSize; l++) {
								
								bubbles[idx] = new Bubble();
								bubbles[idx].image = background;
	
								bubbles[idx].width = 30;
								bubbles[idx].height = 7;
								
								bubbles[idx].setPosition(x + (l * cellWidth), y);
								idx++;
							}
							y += cellHeight + 1;
							
							remaining = bubbles.length;
						}
						break;
					case 0:
						// Same triangle as the six-tile case; rowLimit 4 gives 4 + 3 + 2 + 1 = 10.
						for (int k = rowLimit; k > 0; k--) {
							
							x = (240 - (k * cellWidth)) / 2;
	
							for (int l = 0; l < k; l++) {
								
								bubbles[idx] = new Bubble();
								bubbles[idx].image = background;
								
								bubbles[idx].width = 30;
								bubbles[idx].height = 7;
								bubbles[idx].setPosition(x + (l * cellWidth), y);
								idx++;
								
							}
							y += cellHeight + 1;
							remaining = bubbles.length;
						}
					break;
				}
			break;
			case 15:
				switch (shape) {
					case 1:
						// rowLimit rows of rowLimit - 2 tiles from x 88; rowLimit 5 gives 5 rows of
						// 3 = 15.
						for (int l_row = rowLimit; l_row > 0; l_row--) {
							
							rowSize = rowLimit - 2;
							x = (240 - cellWidth) / 2;
							x = x - cellWidth;
	
							for (int u = 0; u < rowSize; u++) {
								
								bubbles[idx] = new Bubble();
								bubbles[idx].image = background;
	
								bubbles[idx].width = 30;
								bubbles[idx].height = 7;
								bubbles[idx].setPosition(x + (u * cellWidth), y);
								idx++;
								
							}
							y += cellHeight + 1;
							remaining = bubbles.length;
						}
						break;
					case 2:
						for (int k = rowLimit; k > 0; k--) {
							
							// With rowLimit 5 the rows hold 3, 2, 5, 2, 3 tiles, 15 in all: outer
							// rows start at 88, two-tile rows at 78 and the middle row at (240 -
							// 3*21)/2 - 21 = 67.
							if ((k != rowLimit) && (k != rowLimit - 4)){
								
								if ((k == rowLimit - 1) || (k == rowLimit - 3)) {
									rowSize = rowLimit - 3;
									x = (240 - cellWidth) / 2;
									x = x - (cellWidth / 2);
									x = x - cellWidth;
								}
								else if (k == rowLimit - 2){
									
									rowSize = rowLimit;
									x = (240 - (k * cellWidth)) / 2;
									x = x - cellWidth;
								}
								
							} else {
								
								rowSize = rowLimit - 2;
								x = (240 - cellWidth) / 2;
								x = x - cellWidth;
							}
							
							for (int l = 0; l < rowSize; l++) {
								
								bubbles[idx] = new Bubble();
								bubbles[idx].image = background;
	
								bubbles[idx].width = 30;
								bubbles[idx].height = 7;
								// The last tile of each two-tile row jumps three widths less 21/7
								// = 3 pixels, so from x 78 it lands at 78 + 63 - 3 = 138.
								if (((k == rowLimit - 1) && (l == rowSize - 1))
										|| ((k == rowLimit - 3) && (l == rowSize - 1))){
									
									cupX = x + (l * 3 * cellWidth);
									cupX = cupX - (cellWidth / 7);
									
								}
								else {

									cupX = x + (l * cellWidth);
								}
								bubbles[idx].setPosition(cupX, y);
								idx++;
							}
							y += cellHeight + 1;
							
							remaining = bubbles.length;
						}
						break;
					case 0:
						// rowLimit 5 gives the triangle 5 + 4 + 3 + 2 + 1 = 15.
						for (int k = rowLimit; k > 0; k--) {
							
							x = (240 - (k * cellWidth)) / 2;
	
							for (int l = 0; l < k; l++) {
								
								bubbles[idx] = new Bubble();
								bubbles[idx].image = background;
								
								bubbles[idx].width = 30;
								bubbles[idx].height = 7;
								bubbles[idx].setPosition(x + (l * cellWidth), y);
								idx++;
								
							}
							y += cellHeight + 1;
							remaining = bubbles.length;
						}
					break;
				}
				break;
		}// switch
		
	}
	
	public final void loadAssets() {
		this.background = ImageLoader.load(ImageLoader.TILE_BASE);
		// paint draws iconTwo for lastType 0, iconOne for 1 and iconThree for 2.
		this.iconOne = ImageLoader.load(ImageLoader.ICON_ONE);
		this.iconTwo = ImageLoader.load(ImageLoader.ICON_TWO);
		this.iconThree = ImageLoader.load(ImageLoader.ICON_THREE);

		this.img_tiles = null;

		if (game.stage == 1 || game.stage == 2 || game.stage == 3) {
			img_tiles = ImageLoader.load(ImageLoader.TILES_A);

		} else if (game.stage == 4 || game.stage == 5 || game.stage == 6) {
			img_tiles = ImageLoader.load(ImageLoader.TILES_B);

		} else if (game.stage == 7 || game.stage == 8 || game.stage == 9) {
			img_tiles = ImageLoader.load(ImageLoader.TILES_C);

		}

		// On a later call the existing animation's three sequences are repointed to the current
		// level group's sheet.
		if (this.aux != null) {
			for (int i = 0; i < 3; i++) {
				this.aux.setImage(i, this.img_tiles);
			}
		}

		this.pourer.reset();
	}

	public final void paint(Graphics g) {
		// Exceptions are printed and swallowed, so a failing frame skips the rest of its drawing
		// instead of propagating.
		try {
			switch (m_phase) {
				case 0:
					// Same spot in every phase: centred less 7, so a 21-pixel frame goes at 109 -
					// 7 = 102, y 9; other m_phase values draw no animation.
					this.aux.draw(g, (240 - this.aux.getWidth()) / 2 - 7,
					        9);
					break;
	
				case 1:
					this.aux.draw(g, (240 - this.aux.getWidth()) / 2 - 7,
					        9);
					break;
	
				case 2:
					this.aux.draw(g, (240 - this.aux.getWidth()) / 2 - 7,
					        9);
					break;
	
				case 3:
					this.aux.draw(g, (240 - this.aux.getWidth()) / 2 - 7,
					        9);
					break;
			}
	
			// Drawn after aux so tiles overlap it; every slot is painted, so layoutTiles must have
			// filled them all.
			final Bubble[] bubbles = this.bubbles;
			for (int i = 0; i < bubbles.length; i++) {
				bubbles[i].paint(g);
			}
	
			switch (m_phase) {
				case 0:
					// The pourer shows only in phase 0 and not while game.state is 10, 6 or 9.
					if (game.state != 10) {
						if (game.state != 6) {
							if (game.state != 9) {
								this.pourer.paint(g);
							}
						}
					}
					break;
			}
			
			// Drawn last, on top; lastType 2 uses ICON_THREE and other values draw nothing.
			if (game.scene.shaking) {
				
				switch (game.scene.lastType) {
					case 0:
						g.drawImage(this.iconTwo,
						        game.scene.lastX,
						        game.scene.lastY,
						        0);
						break;
		
					case 1:
						g.drawImage(this.iconOne,
						        game.scene.lastX,
						        game.scene.lastY,
						        0);
						break;
		
					case 2:
						g.drawImage(this.iconThree,
						        game.scene.lastX,
						        game.scene.lastY,
						        0);
						break;
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}

	}

	public final void update(long delta_ms) {

		switch (m_phase) {
			case 0:
				try {
					this.aux.advance();
					
					this.pourer.update(delta_ms);
	
					// Past 270 the turn ends without a hit: phase 1, the scene back to phase 0 with
					// animation 0, state 4 and the player's ball parked; break leaves the switch,
					// so the input checks below do not run.
					if (this.pourer.fill > 254 + 16) {
	
						this.m_phase = 1;
						
						game.scene.m_phase = 0;
						game.scene.bannerSprite.setSequence(0, true);
						
						game.ball.posX = 120;
						game.ball.posY = 20;
	
						game.sliderX = 55;
						game.sliderY = 177;
	
						game.sliderDirection = false;
						game.updating = true;
						game.state = 4;
	
						game.resetTimers();
	
						break;
					}
					
					// A bonus pour is never tested: once fill reaches bonusX it starts over,
					// drifting by the player's last throwOffset, and sets busy so later updates
					// skip the hit test while it stays set.
					if (this.input_holding) {
						if (this.pourer.fill >= this.bonusX) {
							this.pourer.reset();
							this.pourer.setPosition(this.pourer.originX, this.pourer.originY);
							this.pourer.launch(10, game.throwOffset);
							this.busy = true;
							this.input_holding = false;
						}
						
					} else {
						
						if (this.busy) {
							break;
						}
						
						boolean output = false;

						final Bubble target = game.scene.getBubble(this.targetIndex);
	
						// a tile counts only once, and only where the pourer comes down on it
						if (target.hit == false && this.pourer.collides(target)) {
							
							// meterStep is added to pourMeter once, the tile is marked hit so it
							// never counts again, and remaining drops by one.
							this.last_hit_index = this.targetIndex;
							if (GameCanvas2.soundOn) {
								game.owner.audio.play();
							}
							
							this.hitCount += 1;
							
							game.pourMeter += game.meterStep;
							
							target.hit = true;
							this.remaining -= 1;
							
							game.scene.m_phase = 2;
							
							game.scene.bannerSprite.setSequence(2, true);
				
							output = true;
						}
	
						// Without a hit the phase stays 0 and the test repeats on the next update.
						if (output != true) {
							
							break;
						}
	
						this.m_phase = 1;
	
						game.scene.bannerSprite.setSequence(2, true);
	
						game.state = 2;
						game.ball.posX = 120;
						game.ball.posY = 20;
	
						game.sliderX = 55;
						game.sliderY = 177;
	
						game.sliderDirection = false;
						game.updating = true;
	
						game.resetTimers();
	
						this.busy = false;
						// Returns instead of breaking, so the animation-0 check at the end is
						// skipped on this update.
						return;
					}// else
					
				} catch (Exception e){
					e.printStackTrace();
				}

				break;

			case 1:
				this.aux.advance();
				
				break;
			case 2:
				// Waits while the scene's turnEnded is set for animation 2 to finish a loop; with
				// the scene's bonusActive it restores animation 1 and state 4 but stays in phase 2,
				// otherwise it clears the flag, plays animation 0 and moves to phase 3.
				if (game.scene.turnEnded) {
					this.aux.advance();
					if (this.aux.getSequence() == 2) {
						if (this.aux.getLoops() > 0) {
							
							if (game.scene.bonusActive) {
								this.aux.setSequence(1, true);
								
								game.ball.posX = 120;
								game.ball.posY = 20;
			
								game.sliderX = 55;
								game.sliderY = 177;
			
								game.sliderDirection = false;
								game.updating = true;
			
								game.state = 4;
							} else {
								
								game.scene.turnEnded = false;
								this.m_phase = 3;
								this.aux.setSequence(0, true);
								
							}
						}
					}
				}

				break;
			case 3:
				if (game.scene.turnEnded == false) {
					game.state = 11;
				}

				// Keeps the remainder: 400 carried plus 500 gives 900, one tick and 150 carried;
				// startPour runs once per update however many ticks gathered.
				this.frac_ms += delta_ms;

				long ticks = this.frac_ms / 750L;

				this.frac_ms -= ticks * 750L;

				if (ticks > 0) {
					
					game.startPour();
					
					// After a round, a set turnEnded sends control back to phase 2, otherwise
					// phase 0 starts the next attempt.
					if (game.scene.turnEnded) {
						this.m_phase = 2;
						break;
					}
					this.m_phase = 0;
				}

				break;
		}// switch(m_phase

		// Animation 0 plays through once and then falls back to the looping animation 1.
		if (this.aux.getSequence() == 0) {
			if (this.aux.getLoops() > 0) {
				this.aux.setSequence(1, true);
			}
		}
		
	}
}
