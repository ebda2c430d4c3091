/*
 * Runs one level of a tile game screen. init loads images for the level's group of three, lays out
 * tiles in one of three shapes, hands types 0, 1 and 2 to randomly chosen tiles, builds a
 * three-sequence animation from a ten-frame strip and enters phase 1. update drives m_phase: 0
 * ticks the board and tests the target tile for a hit, 1 only advances the animation, 2 waits for
 * animation 2 to finish a loop, 3 steps rounds every 750 ms. paint draws the animation, the tiles,
 * the board in phase 0 and the last type's icon, with shared state kept on context and
 * context.bubbles.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayScreen extends BaseScreen {

	/**
	 * Index of the tile that phase 0 tests for a hit through context.bubbles.getItem.
	 */
	int targetIndex;

	public boolean input_holding = false;
	public int hitCount = 0;
	private Image img_tiles;
	Image img_tile_vocals;
	Image img_tile_piano;
	Image img_tile_guitarr;
	/**
	 * Leftover delta_ms below 750 carried between phase 3 updates.
	 */
	private long frac_ms;
	public int last_hit_index;
	/**
	 * Set to tiles.length by layoutTiles and lowered once per accepted hit.
	 */
	public int remaining;
	/**
	 * Row tile count and tile x are fields, so a row whose branch sets neither reuses the values
	 * from the previous row or call.
	 */
	private int tmp2_a;
	private int x_a;
	int piano_delay = 0;
	int vocals_delay = 0;
	int nav_slide_extra_multiplier = 1;
	public AnimationPlayer aux;
	int selection;
	Random random;
	/**
	 * Board elapsed value at which a held input fires prepare, spawn and configure in phase 0.
	 */
	public int max_ratio = 100;

	public PlayScreen(GameHost ctx) {
		super(ctx);
		this.m_board = new Board();
		this.random = new Random();
	}

	public final void init() {
		
		// Must run before layoutTiles, which gives every tile the tileImage loaded here.
		this.loadAssets();

		startY = 95;

		tileWidth = 21;

		rowGap = 7;

		m_board.setIterations(8);
		m_board.mode = 1;
		
		// layoutTiles is keyed on m_y and has to fill every one of its m_y slots; each level group
		// passes the same count, with chosenValue picking the shape.
		tiles = new Tile[m_y];
		
		switch (context.level) {
			//level 1
			case 1:
			case 4:
			case 7:
				layoutTiles(m_y, context.bubbles.chosenValue);
				break;
			//level 2
			case 2:
			case 5:
			case 8:
				layoutTiles(m_y, context.bubbles.chosenValue);
				break;
			//level 3
			case 3:
			case 6:
			case 9:
				layoutTiles(m_y, context.bubbles.chosenValue);
				break;
		}
		
		if (context.level == 1 || context.level == 4 || context.level == 7) {
			context.bubbles.hitCount = 0;

		} else if (context.level == 2 || context.level == 5 || context.level == 8) {
			context.bubbles.hitCount = 0;

		} else if (context.level == 3 || context.level == 6 || context.level == 9) {
			context.bubbles.hitCount = 0;

		}

		this.typePool = new Vector();

		this.slotPool = new Vector();

		// Types 0, 1 and 2; each pass of the loop below removes the type it uses, so none repeats.
		for (int i = 0; i < 3; i++) {

			this.typePool.addElement(new Integer(i));
		}
		
		// Slot numbers index tiles, so the group's count of 6, 10 or 15 has to stay within m_y.
		if (context.level == 1 || context.level == 4 || context.level == 7) {
			for (int j = 0; j < 6; j++) {
				this.slotPool.addElement(new Integer(j));
			}

		} else if (context.level == 2 || context.level == 5 || context.level == 8) {
			for (int j = 0; j < 10; j++) {
				this.slotPool.addElement(new Integer(j));
			}

		} else if (context.level == 3 || context.level == 6 || context.level == 9) {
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
			this.tiles[this.pickedSlot].type = this.pickedType;

			this.typesToPlace--;
		}

		this.img_tiles = null;

		if (context.level == 1 || context.level == 2 || context.level == 3) {
			img_tiles = ImageLoader.load(ImageLoader.TILES_A);

		} else if (context.level == 4 || context.level == 5 || context.level == 6) {
			img_tiles = ImageLoader.load(ImageLoader.TILES_B);

		} else if (context.level == 7 || context.level == 8 || context.level == 9) {
			img_tiles = ImageLoader.load(ImageLoader.TILES_C);

		}

		// The sheet holds ten frames of equal width side by side; a 210-pixel strip gives 21-pixel
		// frames.
		int tmp_tile_width = img_tiles.getWidth() / 10;
		int tmp_tile_height = img_tiles.getHeight();

		SpriteSheet tmp = new SpriteSheet(1);

		Image src = img_tiles;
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

		tmp.addFrames(src, arg2, arg3, arg4, arg5);

		src = img_tiles;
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
		tmp.addFrames(src, arg2, arg3, arg4, arg5);

		src = img_tiles;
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

		tmp.addFrames(src, arg2, arg3, arg4, arg5);

		// Animation 1 is the looping one that update falls back to after animation 0 and that
		// phase 2 restores when shieldActive is set.
		this.aux = new AnimationPlayer(tmp, 0, 0);

		this.aux.setAnimation(1, true);

		// Nothing in update leaves phase 1, so the screen idles there until m_phase is set from
		// outside update.
		this.m_phase = 1;
	} // init

	/**
	 * tmp is the tile count (6, 10 or 15) and j the shape (0, 1 or 2); rows start at startY and
	 * step down by rowGap + 1 = 8, each tile getting tileImage, lifetime 30 and frame 7, and any
	 * other tmp or j places nothing.
	 */
	private void layoutTiles(int tmp, int j) {
		
		int idx = 0;
		int x = 0; // tile x pos
		int y = startY;
		
		switch(tmp) {
			case 6: 
				switch (j) {
					case 1:
						// baseRow - 1 rows of baseRow tiles from x = (320 - 21)/2 - 21 = 128;
						// baseRow 3 gives 2 rows of 3 = 6.
						for (int l_row = baseRow - 1; l_row > 0; l_row--) {
							
							x = (320 - tileWidth) / 2;
							x = x - tileWidth;
	
							for (int u = 0; u < baseRow; u++) {
								
								tiles[idx] = new Tile();
								tiles[idx].image = tileImage;
	
								tiles[idx].lifetime = 30;
								tiles[idx].frame = 7;
								tiles[idx].moveTo(x + (u * tileWidth), y);
								idx++;
								
							}
							y += rowGap + 1;
							remaining = tiles.length;
						}
						break;
					case 2:
						// Rows of 2, 3 and 1 tiles for k = 3, 2, 1, so baseRow 3 fills 6; any
						// other k keeps the previous tmp2_a.
						for (int k = baseRow; k > 0; k--) {
							
							if (k == 3) tmp2_a = k - 1;
							else if (k == 2) tmp2_a = k + 1;
							else if (k == 1) tmp2_a = k;
							
							x = (320 - (k * tileWidth)) / 2;
							x += (tileWidth / 2);
							
							for (int l = 0; l < tmp2_a; l++) {
								
								tiles[idx] = new Tile();
								tiles[idx].image = tileImage;
	
								tiles[idx].lifetime = 30;
								tiles[idx].frame = 7;
								
								// With tileWidth 21, k 3 places x 138 and 159, k 2 places 128,
								// 149, 170 and k 1 places 149, offsetting alternate rows by half a
								// tile.
								if (k == 3) x_a = x + (l * tileWidth);
								else if (k == 2) x_a = x + (l * tileWidth) - tileWidth;
								else if (k == 1) x_a = x + (l * tileWidth) - (tileWidth / 2);
								tiles[idx].moveTo(x_a, y);
								idx++;
							}
							y += rowGap + 1;
							
							remaining = tiles.length;
						}
						break;
					case 0:
						// A triangle narrowing by one tile per row, centred with (320 - k*21)/2;
						// baseRow 3 gives 3 + 2 + 1 = 6 with rows starting at 128, 139, 149.
						for (int k = baseRow; k > 0; k--) {
							
							x = (320 - (k * tileWidth)) / 2;
	
							for (int l = 0; l < k; l++) {
								
								tiles[idx] = new Tile();
								tiles[idx].image = tileImage;
								
								tiles[idx].lifetime = 30;
								tiles[idx].frame = 7;
								tiles[idx].moveTo(x + (l * tileWidth), y);
								idx++;
								
							}
							y += rowGap + 1;
							remaining = tiles.length;
						}
					break;
				} 
				
			break;
			case 10:
				switch (j) {
					case 1:
						for (int l_row = baseRow - 1; l_row > 0; l_row--) {
							
							// With baseRow 4, rows l_row 3, 2, 1 hold 3, 4, 3 tiles starting at x
							// 128, 118, 128, making 10.
							if (l_row == (baseRow - 2)) {
								x = (320 - (l_row * tileWidth)) / 2;
								x = x - tileWidth;
								tmp2_a = baseRow;
								
							} else {
								x = (320 - tileWidth) / 2;
								x = x - tileWidth;
								tmp2_a = baseRow - 1;
							}
							
	
							for (int u = 0; u < tmp2_a; u++) {
								
								tiles[idx] = new Tile();
								tiles[idx].image = tileImage;
	
								tiles[idx].lifetime = 30;
								tiles[idx].frame = 7;
								tiles[idx].moveTo(x + (u * tileWidth), y);
								idx++;
								
							}
							y += rowGap + 1;
							remaining = tiles.length;
						}
						break;
					case 2:
						for (int k = baseRow; k > 0; k--) {
							
							// With baseRow 4, k 4 and 1 give 2 tiles from x 138 and k 3 and 2 give
							// 3 tiles from 128: 2 + 3 + 3 + 2 = 10.
							if ((k != baseRow) && (k != baseRow - 3)){
								
								if ((k == baseRow - 1) || (k == baseRow - 2)) {
									
									x = (320 - tileWidth) / 2;
									x = x - tileWidth;
									tmp2_a = baseRow - 1;
								}
								
							} else {
								
								x = (320 - tileWidth) / 2;
								x = x - tileWidth;
								x += (tileWidth / 2);
								
								tmp2_a = baseRow - 2;
							}
							
							for (int l = 0; l < tmp2_a; l++) {
								
								tiles[idx] = new Tile();
								tiles[idx].image = tileImage;
	
								tiles[idx].lifetime = 30;
								tiles[idx].frame = 7;
								
								tiles[idx].moveTo(x + (l * tileWidth), y);
								idx++;
							}
							y += rowGap + 1;
							
							remaining = tiles.length;
						}
						break;
					case 0:
						// Same triangle as the six-tile case; baseRow 4 gives 4 + 3 + 2 + 1 = 10.
						for (int k = baseRow; k > 0; k--) {
							
							x = (320 - (k * tileWidth)) / 2;
	
							for (int l = 0; l < k; l++) {
								
								tiles[idx] = new Tile();
								tiles[idx].image = tileImage;
								
								tiles[idx].lifetime = 30;
								tiles[idx].frame = 7;
								tiles[idx].moveTo(x + (l * tileWidth), y);
								idx++;
								
							}
							y += rowGap + 1;
							remaining = tiles.length;
						}
					break;
				}
			break;
			case 15:
				switch (j) {
					case 1:
						// baseRow rows of baseRow - 2 tiles from x 128; baseRow 5 gives 5 rows of
						// 3 = 15.
						for (int l_row = baseRow; l_row > 0; l_row--) {
							
							tmp2_a = baseRow - 2;
							x = (320 - tileWidth) / 2;
							x = x - tileWidth;
	
							for (int u = 0; u < tmp2_a; u++) {
								
								tiles[idx] = new Tile();
								tiles[idx].image = tileImage;
	
								tiles[idx].lifetime = 30;
								tiles[idx].frame = 7;
								tiles[idx].moveTo(x + (u * tileWidth), y);
								idx++;
								
							}
							y += rowGap + 1;
							remaining = tiles.length;
						}
						break;
					case 2:
						for (int k = baseRow; k > 0; k--) {
							
							// With baseRow 5 the rows hold 3, 2, 5, 2, 3 tiles, 15 in all: outer
							// rows start at 128, two-tile rows at 118 and the middle row at (320 -
							// 3*21)/2 - 21 = 107.
							if ((k != baseRow) && (k != baseRow - 4)){
								
								if ((k == baseRow - 1) || (k == baseRow - 3)) {
									tmp2_a = baseRow - 3;
									x = (320 - tileWidth) / 2;
									x = x - (tileWidth / 2);
									x = x - tileWidth;
								}
								else if (k == baseRow - 2){
									
									tmp2_a = baseRow;
									x = (320 - (k * tileWidth)) / 2;
									x = x - tileWidth;
								}
								
							} else {
								
								tmp2_a = baseRow - 2;
								x = (320 - tileWidth) / 2;
								x = x - tileWidth;
							}
							
							for (int l = 0; l < tmp2_a; l++) {
								
								tiles[idx] = new Tile();
								tiles[idx].image = tileImage;
	
								tiles[idx].lifetime = 30;
								tiles[idx].frame = 7;
								// The last tile of each two-tile row jumps three widths less 21/7
								// = 3 pixels, so from x 118 it lands at 118 + 63 - 3 = 178.
								if (((k == baseRow - 1) && (l == tmp2_a - 1))
										|| ((k == baseRow - 3) && (l == tmp2_a - 1))){
									
									x_a = x + (l * 3 * tileWidth);
									x_a = x_a - (tileWidth / 7);
									
								}
								else {

									x_a = x + (l * tileWidth);
								}
								tiles[idx].moveTo(x_a, y);
								idx++;
							}
							y += rowGap + 1;
							
							remaining = tiles.length;
						}
						break;
					case 0:
						// baseRow 5 gives the triangle 5 + 4 + 3 + 2 + 1 = 15.
						for (int k = baseRow; k > 0; k--) {
							
							x = (320 - (k * tileWidth)) / 2;
	
							for (int l = 0; l < k; l++) {
								
								tiles[idx] = new Tile();
								tiles[idx].image = tileImage;
								
								tiles[idx].lifetime = 30;
								tiles[idx].frame = 7;
								tiles[idx].moveTo(x + (l * tileWidth), y);
								idx++;
								
							}
							y += rowGap + 1;
							remaining = tiles.length;
						}
					break;
				}
				break;
		}// switch
		
	}
	
	public final void loadAssets() {
		this.tileImage = ImageLoader.load(ImageLoader.TILE_BASE);
		// Piano comes from ICON_ONE and vocals from ICON_TWO; paint draws vocals for lastType 0
		// and piano for 1.
		this.img_tile_piano = ImageLoader.load(ImageLoader.ICON_ONE);
		this.img_tile_vocals = ImageLoader.load(ImageLoader.ICON_TWO);
		this.img_tile_guitarr = ImageLoader.load(ImageLoader.ICON_THREE);

		this.img_tiles = null;

		if (context.level == 1 || context.level == 2 || context.level == 3) {
			img_tiles = ImageLoader.load(ImageLoader.TILES_A);

		} else if (context.level == 4 || context.level == 5 || context.level == 6) {
			img_tiles = ImageLoader.load(ImageLoader.TILES_B);

		} else if (context.level == 7 || context.level == 8 || context.level == 9) {
			img_tiles = ImageLoader.load(ImageLoader.TILES_C);

		}

		// On a later call the existing animation's three sequences are repointed to the current
		// level group's sheet.
		if (this.aux != null) {
			for (int i = 0; i < 3; i++) {
				this.aux.setImage(i, this.img_tiles);
			}
		}

		this.m_board.reset();
	}

	public final void paint(Graphics g) {
		// Exceptions are printed and swallowed, so a failing frame skips the rest of its drawing
		// instead of propagating.
		try {
			switch (m_phase) {
				case 0:
					// Same spot in every phase: centred less 7, so a 21-pixel frame goes at 149 -
					// 7 = 142, y 9; other m_phase values draw no animation.
					this.aux.draw(g, (320 - this.aux.getWidth()) / 2 - 7,
					        9);
					break;
	
				case 1:
					this.aux.draw(g, (320 - this.aux.getWidth()) / 2 - 7,
					        9);
					break;
	
				case 2:
					this.aux.draw(g, (320 - this.aux.getWidth()) / 2 - 7,
					        9);
					break;
	
				case 3:
					this.aux.draw(g, (320 - this.aux.getWidth()) / 2 - 7,
					        9);
					break;
			}
	
			// Drawn after aux so tiles overlap it; every slot is painted, so layoutTiles must have
			// filled them all.
			final Tile[] tiles = this.tiles;
			for (int i = 0; i < tiles.length; i++) {
				tiles[i].paint(g);
			}
	
			switch (m_phase) {
				case 0:
					// The board shows only in phase 0 and not while context.state is 10, 6 or 9.
					if (context.state != 10) {
						if (context.state != 6) {
							if (context.state != 9) {
								this.m_board.paint(g);
							}
						}
					}
					break;
			}
			
			// Drawn last, on top; lastType 2 uses ICON_THREE and other values draw nothing.
			if (context.bubbles.effectVisible) {
				
				switch (context.bubbles.lastType) {
					case 0:
						g.drawImage(this.img_tile_vocals,
						        context.bubbles.effectX,
						        context.bubbles.effectY,
						        0);
						break;
		
					case 1:
						g.drawImage(this.img_tile_piano,
						        context.bubbles.effectX,
						        context.bubbles.effectY,
						        0);
						break;
		
					case 2:
						g.drawImage(this.img_tile_guitarr,
						        context.bubbles.effectX,
						        context.bubbles.effectY,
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
					
					this.m_board.update(delta_ms);
	
					// Past 270 the turn ends without a hit: phase 1, bubbles back to phase 0 with
					// animation 0, state 4 and a HUD update; break leaves the switch, so the input
					// checks below do not run.
					if (this.m_board.elapsed > 254 + 16) {
	
						this.m_phase = 1;
						
						context.bubbles.phase = 0;
						context.bubbles.animation.setAnimation(0, true);
						
						context.area.x = 160;
						context.area.y = 20;
	
						context.menuX = 95;
						context.menuY = 135;
	
						context.menuOpen = false;
						context.hudVisible = true;
						context.state = 4;
	
						context.updateHud();
	
						break;
					}
					
					// A held input fires once elapsed reaches max_ratio, then sets inhibitInput so
					// later updates skip the hit test while it stays set.
					if (this.input_holding) {
						if (this.m_board.elapsed >= this.max_ratio) {
							this.m_board.prepare();
							this.m_board.spawn(this.m_board.origin, this.m_board.elapsed);
							this.m_board.configure(10, context.gameState.value);
							this.inhibitInput = true;
							this.input_holding = false;
						}
						
					} else {
						
						if (this.inhibitInput) {
							break;
						}
						
						boolean output = false;

						final Tile target = context.bubbles.getItem(this.targetIndex);
	
						// a tile counts only once, and only where the board accepts it
						if (target.hit == false && this.m_board.canPlace(target)) {
							
							// pendingScore is added once, the tile is marked hit so it never
							// counts again, and remaining drops by one.
							this.last_hit_index = this.targetIndex;
							if (GameCanvas2.soundOn) {
								SoundPlayer.play();
							}
							
							this.hitCount += 1;
							
							context.totalScore += context.pendingScore;
							
							target.hit = true;
							this.remaining -= 1;
							
							context.bubbles.phase = 2;
							
							context.bubbles.animation.setAnimation(2, true);
				
							output = true;
						}
	
						// Without a hit the phase stays 0 and the test repeats on the next update.
						if (output != true) {
							
							break;
						}
	
						this.m_phase = 1;
	
						context.bubbles.animation.setAnimation(2, true);
	
						context.state = 2;
						context.area.x = 160;
						context.area.y = 20;
	
						context.menuX = 95;
						context.menuY = 135;
	
						context.menuOpen = false;
						context.hudVisible = true;
	
						context.updateHud();
	
						this.inhibitInput = false;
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
				// Waits while hitThisFrame is set for animation 2 to finish a loop; with
				// shieldActive it restores animation 1 and state 4 but stays in phase 2, otherwise
				// it clears the flag, plays animation 0 and moves to phase 3.
				if (context.bubbles.hitThisFrame) {
					this.aux.advance();
					if (this.aux.getAnimation() == 2) {
						if (this.aux.getLoopCount() > 0) {
							
							if (context.bubbles.shieldActive) {
								this.aux.setAnimation(1, true);
								
								context.area.x = 160;
								context.area.y = 20;
			
								context.menuX = 95;
								context.menuY = 135;
			
								context.menuOpen = false;
								context.hudVisible = true;
			
								context.state = 4;
							} else {
								
								context.bubbles.hitThisFrame = false;
								this.m_phase = 3;
								this.aux.setAnimation(0, true);
								
							}
						}
					}
				}

				break;
			case 3:
				if (context.bubbles.hitThisFrame == false) {
					context.state = 11;
				}

				// Keeps the remainder: 400 carried plus 500 gives 900, one tick and 150 carried;
				// advanceRound runs once per update however many ticks gathered.
				this.frac_ms += delta_ms;

				long ticks = this.frac_ms / 750L;

				this.frac_ms -= ticks * 750L;

				if (ticks > 0) {
					
					context.advanceRound();
					
					// After a round, a set hitThisFrame sends control back to phase 2, otherwise
					// phase 0 starts the next attempt.
					if (context.bubbles.hitThisFrame) {
						this.m_phase = 2;
						break;
					}
					this.m_phase = 0;
				}

				break;
		}// switch(m_phase

		// Animation 0 plays through once and then falls back to the looping animation 1.
		if (this.aux.getAnimation() == 0) {
			if (this.aux.getLoopCount() > 0) {
				this.aux.setAnimation(1, true);
			}
		}
		
	}
}
