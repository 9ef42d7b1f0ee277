package oblaria.api.recognition;

import oblaria.internal.PlatformClient;

/**
 * A recognizer that keeps recognizing from its source between {@link #start()} and
 * {@link #stop()}.
 */
public abstract class ContinuousRecognizer extends Recognizer {

    protected ContinuousRecognizer(final Type type, final PlatformClient client, final Source source, boolean includeDetails, boolean searchPublic) {
        super(type, client, source, includeDetails, searchPublic);
    }

    @Override
    public void start() {
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
    }
}
