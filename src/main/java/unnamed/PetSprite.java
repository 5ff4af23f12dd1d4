/*
 * A battle sprite attached to an owner sprite. create picks sprite type 3 when the owner's type is
 * 0, and type 4 otherwise. On the first draw it fetches its animation from the script handler and
 * places itself at the owner's follow point, facing the owner's direction. A type-3 sprite is then
 * drawn only while the script reports that it can follow. Every script call is made while holding
 * the interpreter's lock.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PetSprite extends BattleSprite
{
	private BattleSprite base;

	private PetSprite(BattleSprite owner, byte spriteType)
	{
		super(spriteType, null);

		base = owner; }

	public static PetSprite create(BattleSprite owner) {
		PetSprite sprite = null;
		if (owner.type == 0)
			sprite = new PetSprite(owner, (byte)3);
		else
			sprite = new PetSprite(owner, (byte)4);
		return sprite;
	}

	public final void draw(Graphics graphics)
	{
		if (animate == null) {
			ScriptInterpreter interpreter = Game.getScriptHandler();
			synchronized (interpreter) {
				setAnimate((CompositeSprite)interpreter.toObject(interpreter.callExport("BattleSprite_GetAnimate", new int[] { handle })));
			}
			// Position and direction are copied only on the first draw, while animate is still
			// null.
			int[] position = base.getFollowPoint();
			x = (short)position[0];
			y = (short)position[1];
			setDirection(base.direction);
		}
		if ((canFollow()) || (type != 3))
			super.draw(graphics);
	}

	private boolean canFollow()
	{
		ScriptInterpreter interpreter = Game.getScriptHandler();
		synchronized (interpreter) {
			return interpreter.callExport("PetSprite_CanFollow", new int[] { handle }) == 1;
		}
	}

	public final void onDirectionChange() {
		ScriptInterpreter interpreter = Game.getScriptHandler();
		int i;
		synchronized (interpreter) {
			i = interpreter.callExport("Sprite_GetShowAttribute", new int[] { handle, 19 });
		}
		// pick the animation by the value of show attribute 19
		int j;
		if (i < 20)
			j = 0;
		else if (i < 60)
			j = 1;
		else
			j = 2;
		// For example, attribute value 45 gives 1, and facing direction 2 adds 9, so the animation
		// index is 10. The frame resets only when the index actually changes.
		if (direction == 2) {
			j += 9;
		}
		if (j != animateIndex) {
			animateIndex = j;
			frameIndex = 0;
		}
	}

	public final void savePosition(boolean force) {
		// Nothing is sent unless the view moved since the last save or the caller forces it.
		if ((savedViewY == Game.viewY) && (savedViewX == Game.viewX) && (!force))
		{
			return;
		}
		super.savePosition(force);

		ScriptInterpreter interpreter = Game.getScriptHandler();
		synchronized (interpreter) {
			// Passes the newly saved view coordinates to the script after the base class has
			// stored them.
			interpreter.callExport("PetSprite_GetTitle", new int[] { handle, savedViewX, savedViewY });
		}
	}
}
