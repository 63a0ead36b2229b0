/**
 * Base state for an actor: position, per-step speed, remaining blood, score value, animation
 * counters and strike and fire areas. Subclasses build it through a protected constructor and then
 * fill in speed and areas with the two final setters.
 */
public class NPC {
	protected int type, flip, state, frameNo, actCyc, strikeAddX, strikeAddY;

	protected BEA aureole = null;

	protected boolean draw = true;

	protected boolean dead, isFire;

	protected int fireCyc, timer, preImage;

	protected int npcX, npcY, addX, addY, imageID, spareBlood;

	protected int frontStrikeArea = 16, backStrikeArea = 8, strikeAreaY = 4;

	protected int fireAreaX, fireAreaY;

	/**
	 * The default of 10 survives only with the no-argument constructor, because the other
	 * constructor overwrites it.
	 */
	protected int haveScore = 10;

	protected NPC() {
	}

	/**
	 * Speeds and hit areas are set later through setSpeedValue and setAreaValue; the area
	 * defaults are 16 front, 8 back and 4 vertical.
	 */
	protected NPC(int type, int npcX, int npcY, int spareBlood, int haveScore, int imageID) {
		this.type = type;
		this.npcX = npcX;
		this.npcY = npcY;
		this.spareBlood = spareBlood;
		this.haveScore = haveScore;
		this.imageID = imageID;
	}

	protected final void setSpeedValue(int addX, int addY) {
		this.addX = addX;
		this.addY = addY;
	}

	/**
	 * Sets all five hit areas in one call, replacing the field defaults.
	 */
	protected final void setAreaValue(int frontStrikeArea, int backStrikeArea, int strikeAreaY, int fireAreaX, int fireAreaY) {
		this.backStrikeArea = backStrikeArea;
		this.frontStrikeArea = frontStrikeArea;
		this.strikeAreaY = strikeAreaY;
		this.fireAreaX = fireAreaX;
		this.fireAreaY = fireAreaY;
	}

}
