package id.analytics.api.event;

/**
 * Stand-in for the analytics library's user action event: its category and label.
 */
public class Action extends Event<Action> {

    public Action(final String category, final String label) {
        put("type", "action");
        put("category", category);
        put("label", label);
    }
}
