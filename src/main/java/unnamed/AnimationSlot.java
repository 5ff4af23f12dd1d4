/*
 * Pairs a slot id with its two sprite sheets for SlotCache.
 */
package unnamed;

public class AnimationSlot {

	public int slot;
	public SpriteSheet primary;
	public SpriteSheet secondary;
}
