package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Manages sprite animation playback, including image binding,
// timing, frame selection, and draw operations.
public final class AnimationPlayer {

	// Current animation frame index within the active animation sequence.
	private int frameIndex;

	// Sprite frame identifier currently selected for rendering.
	private int frameId;

	// Identifier of the currently active animation sequence.
	private int animIndex;

	// Shared sprite sheet used to store and render animation frames.
	private SpriteSheet sprite;

	// Timestamp marking when the current frame became active.
	private long frameStartTime;

	// Number of times the animation has completed a loop.
	private int loopCount;

	// Creates a player using the provided sprite sheet and initializes
	// the default animation state.
	public AnimationPlayer(SpriteSheet sprite, int offsetX, int offsetY) {
		this.sprite = sprite;
		setAnimation(0, true);
		frameIndex = 0;
		frameId = this.sprite.getSequenceFrame(0, frameIndex);
	}

	// Switches to the requested animation and resets index and loop count.
	public final void setAnimation(int index, boolean flag) {
		animIndex = index;
		frameIndex = 0;
		frameId = sprite.getSequenceFrame(animIndex, frameIndex);
		loopCount = 0;
		// Result is not stored; the frame start time is left unchanged.
		System.currentTimeMillis();
	}

	// Returns playback to the first frame of the active animation.
	public final void reset() {
		frameIndex = 0;
		frameId = sprite.getSequenceFrame(animIndex, frameIndex);
		loopCount = 0;
		// A zero start time makes the next advance step at once, since elapsed is then the whole
		// clock value.
		frameStartTime = 0L;
	}

	// Returns the identifier of the animation currently being played.
	public final int getAnimation() {
		return animIndex;
	}

	// Renders the current animation frame at the specified screen position.
	public final void draw(Graphics g, int x, int y) {
		sprite.drawFrame(g, animIndex, frameId, x, y);
	}

	// Advances playback timing and updates the active frame as needed.
	public final void advance() {
		// Single-frame animations and those with a play mode of 0 or less never change frame, so
		// their loop count stays 0.
		if (sprite.getFrameCount(animIndex) > 1 && sprite.getTotalWidth(animIndex) > 0) {
			long elapsed = System.currentTimeMillis() - frameStartTime;
			if (elapsed > sprite.getFrameWidth(animIndex, frameId)) {
				frameIndex++;
				frameStartTime = System.currentTimeMillis();
				// Wrapping past the last frame counts one loop. BubbleStage ends the level on the
				// first loop of animation 2.
				if (frameIndex >= sprite.getFrameCount(animIndex)) {
					frameIndex = 0;
					loopCount++;
				}
				frameId = sprite.getSequenceFrame(animIndex, frameIndex);
			}
		}
	}

	// Returns the width of the current animation frame.
	public final int getWidth() {
		return sprite.getAdvance(animIndex, frameId);
	}

	// Returns the height of the current animation frame.
	public final int getHeight() {
		return sprite.getFrameHeight(animIndex, frameId);
	}

	// Returns how many times the animation has looped.
	public final int getLoopCount() {
		return loopCount;
	}

	// Lets the sprite sheet, if any, release its images.
	public final void rewind() {
		if (sprite != null) {
			sprite.clearImages();
		}
	}

	// Releases sprite resources and requests garbage collection.
	public final void release() {
		if (sprite != null) {
			sprite.release();
			// After release, draw, advance, setAnimation, reset, setImage and the size getters
			// throw NullPointerException.
			sprite = null;
		}
		System.gc();
	}

	// Replaces one image in the shared sprite sheet.
	public final void setImage(int index, Image image) {
		sprite.setImage(index, image);
	}
}
