package id.analytics.api.event;

/**
 * Stand-in for the analytics library's application start event.
 */
public class AppStart extends Event<AppStart> {

    public AppStart() {
        put("type", "appStart");
    }
}
