package id.analytics.api.event;

/**
 * Stand-in for the analytics library's application stop event.
 */
public class AppStop extends Event<AppStop> {

    public AppStop() {
        put("type", "appStop");
    }
}
