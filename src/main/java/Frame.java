/**
 * The cell of an actor's sheet shown now.
 */
public final class Frame {

	public int x;

	public int y;

	public int width;

	public int height;
}
