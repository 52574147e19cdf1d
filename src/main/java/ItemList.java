import java.util.Vector;

/**
 * A small list over a Vector whose items are Strings, Integers or other objects.
 */
public final class ItemList {

	private final Vector items = new Vector();

	public final void add(final Object item) {
		items.addElement(item);
	}

	public final Object get(final int i) {
		return items.elementAt(i);
	}

	public final int size() {
		return items.size();
	}

	public final void copyInto(final Object[] arr) {
		items.copyInto(arr);
	}

	public final String getString(final int i) {
		return (String) items.elementAt(i);
	}

	public final int getInt(final int i) {
		return ((Integer) items.elementAt(i)).intValue();
	}
}
