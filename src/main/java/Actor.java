import javax.microedition.lcdui.Image;

/**
 * One figure on the stage. actionState is base << 8 | sub: 0 stand, 1 walk, 2 run, 512 attack,
 * 768 hurt, 3840 dead.
 */
public final class Actor {

	public int kind;

	public int posX;

	public int posY;

	// 站立的地面线，用于阴影与绘制顺序
	public int groundY;

	public int depthShift;

	// 阴影大小
	public int width = 24;

	public int height = 8;

	public boolean noShadow;

	public Actor attached;

	public boolean animEnded;

	public boolean removed;

	public boolean facingLeft;

	public final Frame frame = new Frame();

	public int actionState;

	// actor.txt 中的行号，也是头像的格子
	public int frameIndex;

	public int hp;

	public int maxHp;

	public int power;

	public int speed;

	public final int[] timers = new int[2];

	public Image sheet;

	public int animCounter;

	public final int flags() {
		return facingLeft ? 1 : 0;
	}
}
