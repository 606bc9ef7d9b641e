/*
 * One menu entry keyed by id. The id selects its label pair in Strings.labels at row id - 65535.
 * Three ids get a kind of 0 to 2, which ItemMenu draws as a LineItem; any other id gets -1. equals
 * and hashCode compare the id only.
 */
package unnamed;

public final class MenuItem {
	public int id;
	int kind;
	public boolean enabled;
	String text;
	public boolean selectable;
	/** Drawn bold in the menu, as the next step. */
	public boolean highlighted;

	public MenuItem(int id) {
		this.id = id;
		switch (id) {
			case 65558:
				kind = 0;
				break;
			case 65554:
				kind = 1;
				break;
			case 65539:
				kind = 2;
				break;
			default:
				kind = -1;
				break;
		}
		enabled = true;
		selectable = false;
		text = null;
	}

	public MenuItem(int id, boolean enabled) {
		this(id);
		this.enabled = enabled;
	}

	/**
	 * Text entries use id 0x10014, and null or empty text drops kind to -1.
	 */
	public MenuItem(String text) {
		this(0x10014);
		this.text = text;
		if (text == null || text.length() == 0) {
			kind = -1;
		}
	}

	public final String getLabel(boolean alignBottom) {
		// true picks column 0 and false column 1; an id below 65535 would index out of range.
		return Strings.labels[id - 65535][alignBottom ? 0 : 1];
	}

	public static MenuItem[] single(int id) {
		return new MenuItem[] {
				new MenuItem(id)
		};
	}

	public final boolean equals(Object obj) {
		if (obj != null && getClass() == obj.getClass() && id == ((MenuItem) obj).id) {
			return true;
		}
		return false;
	}

	public final int hashCode() {
		return id;
	}
}
