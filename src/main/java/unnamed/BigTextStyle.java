package unnamed;

/**
 * The expanded form of a notification: its whole text, shown when the notification is opened out.
 */
public final class BigTextStyle {
    public CharSequence bigText;
}
