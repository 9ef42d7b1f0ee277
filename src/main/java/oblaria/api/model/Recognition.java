package oblaria.api.model;

import android.text.TextUtils;

import oblaria.internal.PlatformClient;
import oblaria.internal.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class modeling the concept of Recognition performed by the Identification Sdk. The instances of this
 * class represent a match found for the query.
 * If more than a match is found, more than one Recognition is returned.
 *
 * Each Recognition wraps the matching entity and the score of the match.
 */
public final class Recognition {
    private static final String JSON_FIELD_INCLUDED = "included";
    private static final String JSON_FIELD_ID = "id";
    private static final String JSON_FIELD_DATA = "data";
    private static final String JSON_FIELD_SCORE = "score";
    private static final String JSON_FIELD_RELATIONSHIP = "relationships";
    private static final String JSON_FIELD_ENTITY = "entity";
    private static final String JSON_FIELD_ATTRIBUTES = "attributes";
    private static final String JSON_FIELD_LINKS = "links";
    private static final String JSON_FIELD_CREATIVE = "creative";

    private float score;
    private Entity entity;
    private JSONObject json;

    /**
     * Creates a list of Recognition from a JSON-formatted response returned by OBLARIA's API.
     *
     * @param client the API client used for the current session.
     * @param json the JSON representation of a list of recognition objects.
     * @return List
     */
    public static List<Recognition> fromJson(PlatformClient client, String json) {
        Logger.d(json);
        ArrayList<Recognition> recognitions = new ArrayList<>();
        if (TextUtils.isEmpty(json)) {
            Logger.e("JSON is invalid");
            return recognitions;
        }

        // Maps entity ID to its included object. A repeated ID replaces the earlier entry.
        HashMap<String, JSONObject> included = new HashMap<>();
        try {
            JSONObject response = new JSONObject(json);
            JSONArray includedArray = response.optJSONArray(JSON_FIELD_INCLUDED);
            if (includedArray != null) {
                for (int i = 0; i < includedArray.length(); ++i) {
                    JSONObject object = includedArray.getJSONObject(i);
                    String entityId = object.getString(JSON_FIELD_ID);
                    included.put(entityId, object);
                }
            }

            // A missing data array throws, and the method then returns the recognitions built so
            // far.
            JSONArray recognitionArray = response.getJSONArray(JSON_FIELD_DATA);
            for (int i = 0; i < recognitionArray.length(); ++i) {
                recognitions.add(new Recognition(client, recognitionArray.getJSONObject(i), included));
            }
            // CHECKSTYLE IGNORE check FOR NEXT 1 LINE
        } catch (JSONException exception) {
            Logger.e(exception);
        }

        return recognitions;
    }

    /**
     * A null node leaves entity and json null and score at 0.
     */
    private Recognition(PlatformClient client, JSONObject node, HashMap<String, JSONObject> included) {
        if (node == null) {
            Logger.e("JSON is invalid");
            return;
        }

        // Stored before parsing, so toJson() returns the node even when the fields below fail to
        // parse.
        json = node;

        try {
            JSONObject relationship = node.getJSONObject(JSON_FIELD_RELATIONSHIP);
            JSONObject entityNode = relationship.getJSONObject(JSON_FIELD_ENTITY);
            JSONObject dataNode = entityNode.getJSONObject(JSON_FIELD_DATA);
            String entityId = dataNode.getString(JSON_FIELD_ID);

            // A full entity is built from the included details when present. Otherwise a minimal
            // one is built from links.creative. With neither, entity stays null.
            JSONObject include = included.get(entityId);
            if (include != null) {
                entity = new Entity.Builder(client).build(include.toString());
            } else {
                JSONObject links = node.optJSONObject(JSON_FIELD_LINKS);
                if (links != null) {
                    entity = new Entity.Builder(client).build(entityId, links.optString(JSON_FIELD_CREATIVE));
                }
            }

            JSONObject attributes = node.optJSONObject(JSON_FIELD_ATTRIBUTES);
            if (attributes != null) {
                // optString converts a numeric score to text. The default "0.0f" is accepted by
                // Float.valueOf and gives 0.0.
                score = Float.valueOf(attributes.optString(JSON_FIELD_SCORE, "0.0f"));
            }
            // CHECKSTYLE IGNORE check FOR NEXT 1 LINE
        } catch (JSONException exception) {
            Logger.e(exception);
        }
    }

    /**
     * Gets the entity associated to this recognition: the entity is a full entity with details if
     * it is included in the response, or a minimal entity that only
     * wraps its unique ID and the link to its main creative.
     *
     * @see oblaria.api.model.Entity Entity
     * @return Entity
     */
    public Entity getEntity() {
        return entity;
    }

    /**
     * Gets the score associated to this recognition, as returned by the service.
     *
     * @return float
     */
    public float getScore() {
        return score;
    }

    /**
     * Gets the JSON representation of the recognition as in the server response associated to this recognition.
     *
     * @return JSONObject
     */
    public JSONObject toJson() {
        return json;
    }
}
