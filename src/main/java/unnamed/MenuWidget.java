/*
 * Shows word-wrapped text in a clipped box and scrolls it vertically. A constructor wraps the text
 * once into lines and fixes doc_height. updateDirection reads keys into flow, update turns elapsed
 * time into whole-pixel steps of scroll_offset, and paint draws only the rows near the box, then
 * arrows below it for each direction that still has room. update moves only by the flow last set,
 * so with flow 0 the offset stays put.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuWidget {
	
	/**
	 * Set from MathUtil.div(100, 1000) per instance; update multiplies it by scaled
	 * elapsed time to build veloc_y.
	 */
	private int friction = MathUtil.div(100, 1000);
	
	/**
	 * Holds fractional progress between updates; only the whole units update takes out move the
	 * text.
	 */
	private int veloc_y;
	private int flow;
	private String text;
	private String[] lines;
	private int line_spacing = 6;
	private int left;
	private int top;
	int width;
	int height;
	private byte font;
	
	private int text_x;
	int scroll_offset;
	
	/**
	 * The wrap width subtracts entries 0 and 1, and right alignment uses entry 1 as the right
	 * margin.
	 */
	private int[] margins = { 2, 2, 2, 2 };
	public int alignMode = 1;
	
	private Image scroll_up;
	private Image scroll_down;
	private int first_visible;
	private int last_visible;
	
	private int line_count;
	private int doc_height;
	
	/**
	 * Wraps with font 1 at the given width (less the margins) whatever font is passed, and sets height to the whole document height, so update clamps scroll_offset to
	 * doc_height - height = 0 and this text never scrolls.
	 */
	public MenuWidget(String text, byte font, int width) {
		loadImages();
		this.width = width;
		this.text = text;
		this.font = 1;
		Vector vec = TextWrapper.wrap(this.text, (byte) 1, width
		        - (margins[0] + margins[1]));
		lines = new String[vec.size()];
		vec.copyInto(lines);
		
		line_count = lines.length;
		doc_height = height = lines.length * (TextPainter.fontHeight((byte) 1) + line_spacing);
	}
	
	public MenuWidget(String text, byte font, int left, int top, int width,
	        int height) {
		loadImages();
		this.text = text;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.font = font;
		Vector vec = TextWrapper.wrap(text, font, width
		        - (margins[0] + margins[1]));
		lines = new String[vec.size()];
		vec.copyInto(lines);
		
		line_count = lines.length;
		// Row pitch is line height plus line_spacing; 10 lines of height 14 give 10 * 20 = 200
		// pixels.
		doc_height = lines.length * (TextPainter.fontHeight(font) + line_spacing);
		text_x = this.left;
	}
	
	public MenuWidget(String text, byte font, int left, int top, int width,
	        int height, Image arrow_up, Image arrow_down) {
		// Runs before the arrow assignments so the images passed in replace the ones it loads.
		loadImages();
		this.scroll_up = arrow_up;
		this.scroll_down = arrow_down;
		this.text = text;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.font = 9;
		Vector vec = TextWrapper.wrap(text, (byte) 9, width
		        - (margins[0] + margins[1]));
		lines = new String[vec.size()];
		vec.copyInto(lines);
		
		line_count = lines.length;
		doc_height = lines.length * (TextPainter.fontHeight((byte) 9) + line_spacing);
		text_x = this.left;
	}
	
	private void loadImages() {
		scroll_down = ImageLoader.load(ImageLoader.ARROW_DOWN);
		scroll_up = ImageLoader.load(ImageLoader.ARROW_UP);
	}
	
	public final void paint(Graphics g) {
		
		// The clip is saved and restored after the text, so the arrows drawn below the box are not
		// cut off.
		int prev_clip_x = g.getClipX();
		int prev_clip_y = g.getClipY();
		int prev_clip_width = g.getClipWidth();
		int prev_clip_height = g.getClipHeight();
		
		g.setClip(left, top, width, height);
		
		// One spare row each side: with pitch 20, scroll_offset 45 and height 100, first is 45/20
		// - 1 = 1 and last is 145/20 + 1 = 8, then both are clamped into 0..line_count.
		first_visible = scroll_offset / (TextPainter.fontHeight(font) + line_spacing) - 1;
		last_visible = (Math.abs(scroll_offset) + height)
		        / (TextPainter.fontHeight(font) + line_spacing) + 1;
		
		if (last_visible > line_count) {
			last_visible = line_count;
		}
		if (first_visible < 0) {
			first_visible = 0;
		}
		
		for (int i = first_visible; i < last_visible; i++) {
			
			int x = 0;
			switch (alignMode) {
				case 0:
					x = text_x;
					break;
				
				case 1:
					// lines starting with '~' are measured and drawn in font 0
					if (lines[i].length() != 0 && lines[i].charAt(0) == '~') {
						// Centres between the margins: width 320, margins 2 and a 100-pixel line
						// give text_x + 2 + (316 - 100)/2 = text_x + 110.
						x = text_x + margins[0]
						        + (width - (margins[0] + margins[1]) - TextPainter.stringWidth(lines[i], (byte) 0)) / 2;
					} else {
						x = text_x
						        + margins[0]
						        + (width - (margins[0] + margins[1]) - TextPainter.stringWidth(lines[i],
						                font)) / 2;
					}
					break;
				
				case 2:
					x = text_x + width - margins[1]
					        - TextPainter.stringWidth(lines[i], font);
					break;
				
				default:
					x = text_x;
					break;
			}
			
			int y = top + i * (TextPainter.fontHeight(font) + line_spacing)
			        - scroll_offset;
			if (lines[i].length() != 0 && lines[i].charAt(0) == '~') {
				TextPainter.drawString(g, lines[i], x, y, (byte) 0);
			} else {
				
				TextPainter.drawString(g, lines[i], x, y, font);
			}
		}
		g.setClip(prev_clip_x, prev_clip_y, prev_clip_width, prev_clip_height);
		
		if (scroll_offset > 0) {
			g.drawImage(
			        scroll_up,
			        left + (width - scroll_up.getWidth()) / 2,
			        top + height + 10,
			        0);
		}
		if (scroll_offset < doc_height - height) {
			g.drawImage(
			        scroll_down,
			        left + (width - scroll_down.getWidth()) / 2,
			        top + height + scroll_up.getHeight() + 11,
			        0);
		}
	}
	
	public final void update(long delta_ms) {
		// wholeUnits extracts complete steps and the same amount is subtracted again, so the
		// fraction carries into later updates.
		veloc_y += MathUtil.mul(friction, MathUtil.toFixed((int) delta_ms));
		int i = MathUtil.toInt(veloc_y);
		// Skipped when the box is taller than the document; whole units are consumed even when
		// flow is 0.
		if (i > 0 && height <= doc_height) {
			veloc_y = MathUtil.sub(veloc_y, MathUtil.toFixed(i));
			
			scroll_offset += i * flow;
			// Clamps to 0..doc_height - height and zeroes flow at either end, so a held key cannot
			// push past the last line.
			if (scroll_offset <= 0) {
				flow = 0;
				scroll_offset = 0;
			}
			if (scroll_offset >= doc_height - height) {
				flow = 0;
				scroll_offset = doc_height - height;
			}
		}
	}
	
	public final void handleInput() {
		// Codes 2 or 32768 move toward later lines, 1 or 512 back toward the start; with none held
		// flow is 0.
		if (GameCanvas2.isHeld(2) || GameCanvas2.isHeld(32768)) {
			flow = 1;
		} else if (GameCanvas2.isHeld(1) || GameCanvas2.isHeld(512)) {
			flow = -1;
		} else {
			flow = 0;
		}
	}
	
	public final void setPosition(int x, int y) {
		left = x;
		text_x = x;
		top = y;
	}
}
