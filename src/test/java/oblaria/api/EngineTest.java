package oblaria.api;

import static oblaria.TestSupport.await;
import static oblaria.TestSupport.context;
import static oblaria.TestSupport.reported;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import id.analytics.api.event.Action;

import oblaria.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    @Before
    public void startServer() {
        // Starting the server sets the URL system properties before Engine code reads them.
        TestSupport.server();
    }

    private static String createError(final android.content.Context context, final String id, final String secret) {
        // Both callbacks are null because these checks throw before any callback would be needed.
        return assertThrows(Engine.EngineException.class, () -> Engine.create(context, id, secret, null, null)).getMessage();
    }

    @Test
    public void checkedMistakesThrowOnTheCallersThread() {
        // The null context is checked first; an empty id and a null secret both give the
        // credentials message.
        assertEquals("Context is invalid", createError(null, "id", "secret"));
        assertEquals("Authentication credentials are invalid", createError(context(), "", "secret"));
        assertEquals("Authentication credentials are invalid", createError(context(), "id", null));
    }

    @Test
    public void catalogClientSignsInAndReportsWithItsToken() {
        final Engine engine = TestSupport.engine();
        assertEquals(TestSupport.CLIENT_ID, engine.getClientId());
        assertNotNull(engine.getSessionId());

        await(() -> !reported("appStart").isEmpty());
        final List<String> starts = reported("appStart");
        // Reads the token after "token=" in the last appStart line; the server must have issued
        // that exact token.
        final Matcher token = Pattern.compile("token=(\\S+)").matcher(starts.get(starts.size() - 1));
        assertTrue(token.find());
        assertTrue(TestSupport.server().isIssued(token.group(1)));

        // The action report must carry the same token as appStart.
        assertTrue(engine.report(new Action("Test", "Button")));
        assertTrue(reported("action").get(0).contains("token=" + token.group(1)));
    }

    @Test
    public void wrongSecretReachesOnErrorWith401() {
        final AtomicReference<Error> error = new AtomicReference<>();
        // The success callback fails the test if the wrong secret signs in.
        Engine.create(context(), TestSupport.CLIENT_ID, "wrong", engine -> fail("signed in"), error::set);
        // Waits for both the error and the appStart report, since they arrive separately.
        await(() -> error.get() != null && !reported("appStart").isEmpty());
        assertEquals(401, error.get().getCode());
        // AppStart is reported even so, without a token.
        assertTrue(reported("appStart").get(0).contains("token=null"));
    }
}
