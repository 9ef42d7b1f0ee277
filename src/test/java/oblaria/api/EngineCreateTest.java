package oblaria.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineCreateTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static String createError(Context context, String id, String secret) {
        try {
            Engine.create(context, id, secret, null, null);
            fail("no EngineException");
            return null;
        } catch (Engine.EngineException e) {
            return e.getMessage();
        }
    }

    @Test
    public void checkedMistakesThrowOnTheCallersThread() {
        assertEquals("Context is invalid", createError(null, "id", "secret"));
        assertEquals("Authentication credentials are invalid", createError(context, "", "secret"));
        assertEquals("Authentication credentials are invalid", createError(context, "id", null));
    }
}
