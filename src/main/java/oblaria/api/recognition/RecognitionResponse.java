package oblaria.api.recognition;

import oblaria.api.model.Recognition;
import oblaria.internal.PlatformClient;
import oblaria.internal.utils.Logger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result object with an access to recognition results.
 *
 */
public final class RecognitionResponse {
  private final String json;
  private final List<Recognition> recognitions;

  /**
   * Results are parsed once here; the raw text is kept so toJson can parse it again later.
   */
  private RecognitionResponse(final PlatformClient client, final String json) {
    this.json = json;
    recognitions = Recognition.fromJson(client, json);
  }

  static RecognitionResponse fromJson(final PlatformClient client, final String json) {
    return new RecognitionResponse(client, json);
  }

  public List<Recognition> getResults() {
    return recognitions;
  }

  /**
   * Convert to JSON.
   * Raw response conversion into JSON.
   *
   * @return JSON object or {@code null} in error case.
   */
  public JSONObject toJson() {
    // Parses the stored raw text on every call, so each caller gets its own JSONObject; a parse
    // failure is logged and gives null.
    try {
      return new JSONObject(json);
    } catch (final JSONException e) {
      Logger.e(e);
      return null;
    }
  }
}
