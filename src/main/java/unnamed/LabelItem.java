package unnamed;

/**
 * A text element.
 */
public class LabelItem
extends TextElement
{
    /**
     * Create a new LabelItem instance.
     */
    public LabelItem()
    {
        // Builds a label using the base class default text.
        super();
    }

    /**
     * Create a new LabelItem instance with the given text value.
     * @param text The value to set.
     */
    public LabelItem(String text)
    {
        // The text is passed straight to TextElement unchanged.
        super(text);
    }

}
