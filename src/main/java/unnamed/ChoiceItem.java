package unnamed;

/**
 * A list row that stands for an id, such as a line in the line choice.
 */
public final class ChoiceItem extends TextItem {
    public final int id;

    public ChoiceItem(String text, int id) {
        super(text, 65543, 65538);
        this.id = id;
    }
}
