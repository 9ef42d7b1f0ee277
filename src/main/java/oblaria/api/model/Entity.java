package oblaria.api.model;

import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import oblaria.api.Engine;
import oblaria.api.ar.ARPackage;
import oblaria.internal.PlatformClient;
import oblaria.internal.analytics.Creative;
import oblaria.internal.network.Request;
import oblaria.internal.network.ResponseError;
import oblaria.internal.network.ResponseListener;
import oblaria.internal.utils.Logger;
import oblaria.internal.utils.Utils;

import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Modeling the concept of "item" that has to be recognized using a given input, Entity is the class used
 * to map an item coming from a visual search to the associated augmented reality scene.
 *
 * Instances of this class are created using the Entity.Builder that leverages the OBLARIA back end engine to
 * retrieve details about the object.
 *
 * @see oblaria.api.model.Entity.Builder
 */
public final class Entity {
    private static final String INVALID_CONTENT_TYPE = "Invalid content time";

    private static final String JSON_FIELD_ID = "id";
    private static final String JSON_FIELD_DATA = "data";
    private static final String JSON_FIELD_TITLE = "title";
    private static final String JSON_FIELD_ATTRIBUTES = "attributes";
    private static final String JSON_FIELD_CREATIVE = "creative";
    private static final String JSON_FIELD_DESCRIPTION = "description";
    private static final String JSON_FIELD_IMAGES = "images";
    private static final String JSON_FIELD_LINKS = "links";

    /**
     * Filtering the associated primary creative to be retrieved using the following entity-related filter class.
     * Use this per-call filter to set the location and types that will be used to retrieving the expected creative.
     *
     * @see oblaria.api.model.Entity.Filter#addTypes(java.util.List) addTypes
     * @see oblaria.api.model.Entity.Filter#addType(String) addType
     * @see oblaria.api.model.Entity.Filter#setLocation(Location) setLocation
     */
    public static class Filter {
        /**
         * Keeps insertion order and allows duplicates. Every entry is sent with the creative
         * request.
         */
        private final List<String> acceptTypes = new ArrayList<>();
        private Location location;

        /**
         * Properly sets the location that will be used to retrieve the associated creative.
         *
         * @param location Location
         * @return Filter
         */
        public Filter setLocation(Location location) {
            this.location = location;
            return this;
        }

        /**
         * Sets the accepted mime type used to filter the returned creative type.
         * Calling this method multiple times, leads to chain multiple type filters.
         *
         * @param types List
         * @return Filter
         */
        public Filter addTypes(List<String> types) {
            // A null list is ignored, but any null elements inside a list are added as they are.
            if (types != null) {
                acceptTypes.addAll(types);
            }
            return this;
        }

        /**
         * Sets the accepted mime type used to filter the returned creative type.
         * Calling this method multiple times, leads to chain multiple type filters.
         *
         * @param type String
         * @return Filter
         */
        public Filter addType(String type) {
            // There is no null check here, unlike addTypes.
            acceptTypes.add(type);
            return this;
        }
    }

    /**
     * Used to create instances of Entity based on some initial data, invoking the service's
     * APIs needed to retrieve them.
     * @see oblaria.api.model.Entity
     */
    public static class Builder {
        private PlatformClient client;

        /**
         * Creates a builder able to create new instances of Entity bound to the given engine.
         *
         * @param engine the engine that will be bound to this builder instance.
         * @see oblaria.api.Engine
         */
        public Builder(Engine engine) {
            // getClient is looked up by reflection, so a non-public getter can be called.
            // getDeclaredMethod only searches the runtime class itself, so a method inherited by
            // an Engine subclass is not found. On any failure client stays null, and every build()
            // then returns null or an empty list.
            if (engine != null) {
                Method getterClient = null;
                Class<?> clazz = engine.getClass();

                try {
                    getterClient = clazz.getDeclaredMethod("getClient");
                    getterClient.setAccessible(true);
                } catch (NoSuchMethodException exception) {
                    Logger.e(exception);
                }

                if (getterClient != null) {
                    try {
                        // This catch covers access, invocation and cast failures, which all leave
                        // client null.
                        this.client = (PlatformClient) getterClient.invoke(engine);
                    } catch (Exception e) {
                        Logger.e(e);
                    }
                }
            }
        }

        /**
         * Creates a builder able to create new instances of Entity bound to the engine that provides this client.
         *
         * @param client PlatformClient
         */
        public Builder(PlatformClient client) {
            this.client = client;
        }

        /**
         * Create an Entity from scratch, providing all the required data. The resulting Entity can then be
         * used to retrieve its creative.
         *
         * @param id the identifier of the entity.
         * @param creativeURL the url used to retrieve the associated creative.
         * @return Entity
         */
        public Entity build(String id, String creativeURL) {
            // A null client returns null without logging. An empty ID or link is logged before
            // returning null.
            if (client != null) {
                if (!TextUtils.isEmpty(id)) {
                    if (!TextUtils.isEmpty(creativeURL)) {
                        return new Entity(client, id, creativeURL);
                    } else {
                        Logger.e("Link is invalid");
                    }
                } else {
                    Logger.e("ID is invalid");
                }
            }

            return null;
        }

        /**
         * Create an entity from its JSON representation retrieved at service's API level.
         *
         * @param json the JSON representation of the entity
         * @return Entity
         */
        public Entity build(String json) {
            // An empty string, or one that is not a JSON object, gives null: the constructor then
            // leaves json unset.
            if (client != null) {
                final Entity entity = TextUtils.isEmpty(json) ? null : new Entity(client, json);
                if (entity != null && entity.json != null) {
                    return entity;
                } else {
                    Logger.e("JSON is invalid");
                }
            } else {
                Logger.e("Client is invalid");
            }

            return null;
        }

        /**
         * Create a list of entities from their IDs. All data is retrieved at service's API level; the
         * search mode is passed to the service along with the IDs. This call blocks until the service responds.
         *
         * @param entityIds List
         * @param searchPublic boolean
         * @return List
         */
        public List<Entity> build(List<String> entityIds, boolean searchPublic) {
            // Blocks the calling thread until the service answers. Bad input returns an empty
            // list, never null.
            if (client != null && entityIds != null && entityIds.size() != 0) {
                return Entity.retrieve(client, entityIds, searchPublic);
            } else {
                Logger.e("Client or IDs are invalid");
                return new ArrayList<>();
            }
        }
    }

    /**
     * A listener to use to interact with creatives retrieved from proper API call.
     * @see oblaria.api.model.Entity#retrieveCreative(OnCreativeResponseListener)
     * @see oblaria.api.model.Entity#retrieveCreative(OnCreativeResponseListener, Filter)
     */
    public static abstract class OnCreativeResponseListener {
        /**
         * Called when the retrieved augmented reality scene is ready and loaded on disk.
         *
         * @param entity the entity that is associated to the retrieved creative.
         * @param arPackage the resource representing the augmented reality scene printed on disk.
         */
        public void onPackageResponse(Entity entity, ARPackage arPackage) {
            Logger.unimplemented(entity, arPackage);
        }

        /**
         * Called when the entity is associated to a single image creative.
         *
         * @param entity the entity that is associated to the retrieved image.
         * @param bitmap the image used as creative for the entity.
         */
        public void onImageResponse(Entity entity, Bitmap bitmap) {
            Logger.unimplemented(entity, bitmap);
        }

        /**
         * Called when the entity is associated to a single HTML page as creative.
         *
         * @param entity the entity that is associated to the retrieved HTML page.
         * @param html the URL of the HTML page associated to the entity as the main creative.
         */
        public void onHtmlResponse(Entity entity, String html) {
            Logger.unimplemented(entity, html);
        }

        /**
         * Called when the entity is associated to a single video as creative.
         *
         * @param entity the entity that is associated to the retrieved video.
         * @param video the URI of the video as the main creative of the entity.
         */
        public void onVideoResponse(Entity entity, Uri video) {
            Logger.unimplemented(entity, video);
        }

        /**
         * Called if an error happens either during the retrieval process or during the
         * creative download.
         *
         * @param entity the entity that is associated to the retrieved video.
         * @param error detailing the network error occured during the handling of the creative.
         */
        public void onError(Entity entity, oblaria.api.Error error) {
            Logger.unimplemented(entity, error);
        }

        /**
         * Called when a creative is associated to the given entity: based on the mime type, the right
         * response method will be then called to interact with such data.
         *
         * @param entity the entity that is associated to the retrieved resource.
         * @param response the JSON-encoded details of the retrieved creative.
         *
         * @see oblaria.api.model.Entity.OnCreativeResponseListener#onImageResponse(Entity,
         * Bitmap) onImageResponse
         * @see oblaria.api.model.Entity.OnCreativeResponseListener#onHtmlResponse(Entity, String)
         * onHtmlResponse
         * @see oblaria.api.model.Entity.OnCreativeResponseListener#onPackageResponse(Entity,
         * ARPackage) onPackageRespons
         * @see oblaria.api.model.Entity.OnCreativeResponseListener#onVideoResponse(Entity, Uri)
         * onVideoResponse
         */
        public void onResponse(Entity entity, String response) {
            // Runs on whatever thread delivers the response. Each typed callback is posted to the
            // UI thread. Only the first creative is used. An empty array produces no callback at
            // all. A JSON error, such as a missing href or mediaType, is logged and reaches onError
            // with code -1.
            Logger.i("%s: %s", entity.getId(), response);

            try {
                JSONArray creativeArray = new JSONArray(response);

                if (creativeArray.length() > 0) {
                    JSONObject creative = creativeArray.getJSONObject(0);
                    String creativeURL = creative.getString("href");
                    String creativeType = creative.getString("mediaType");
                    // This is a substring match, checked before the MIME parsing below, so
                    // parameters after the package type still select this branch.
                    if (creativeType.contains(ARPackage.AR_PACKAGE_MIME_TYPE)) {
                        final long time = System.currentTimeMillis();

                        // The package is streamed to a temporary file named after the current time
                        // in milliseconds. The listener then gets an ARPackage pointing to that
                        // local path.
                        entity.client.getConnection(creativeURL, new ResponseListener() {
                            @Override
                            public void onResult(Request request, HttpURLConnection http) {
                                final File packageFile = new File(Utils.FileUtils.getTemporaryFolder(entity.client.getContext()),
                                        String.valueOf(System.currentTimeMillis()));
                                if (Utils.StreamUtils.stream(http, packageFile.getAbsolutePath())) {
                                    Logger.i("Completed (%s, %s) in %dms.", creativeType, creativeURL,
                                            System.currentTimeMillis() - time);
                                    Utils.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            OnCreativeResponseListener.this.onPackageResponse(entity,
                                                    new ARPackage(Uri.parse(packageFile.getAbsolutePath())));
                                        }
                                    });
                                } else {
                                    Logger.e("Can't stream to: %s", packageFile.getAbsolutePath());
                                    Utils.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            OnCreativeResponseListener.this.onError(entity,
                                                    new oblaria.api.Error(-1, "Streaming failed."));
                                        }
                                    });
                                }
                                // Runs after both a successful and a failed stream. The onError
                                // path receives no connection to close.
                                http.disconnect();
                            }

                            @Override
                            public void onError(Request request, ResponseError responseError) {
                                Logger.e("%d: %s", responseError.getCode(), responseError.getMessage());
                                Utils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        OnCreativeResponseListener.this.onError(entity,
                                                new oblaria.api.Error(responseError.getCode(), responseError.getMessage()));
                                    }
                                });
                            }
                        });
                    } else {
                        // The branches are tried in order: image, then video, then a "text/html"
                        // substring, and otherwise an error.
                        String mediaType = Utils.MimeType.parse(creativeType).getMediaType();
                        if (mediaType.equalsIgnoreCase("image")) {
                            // The reference carries the bitmap into the posted Runnable. It is set
                            // before any Runnable is posted.
                            final AtomicReference<Bitmap> reference = new AtomicReference<>(null);

                            try {
                                // The bitmap is read on the current thread. A malformed URL or a
                                // null result leaves the reference empty, which leads to onError
                                // with code -1.
                                reference.set(Utils.BitmapUtils.read(new URL(creativeURL)));
                            } catch (MalformedURLException e) {
                                Logger.e(e);
                            }

                            if (reference.get() != null) {
                                Utils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onImageResponse(entity, reference.get());
                                    }
                                });
                            } else {
                                Utils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onError(entity, new oblaria.api.Error(-1, "Streaming failed."));
                                    }
                                });
                            }
                        } else if (mediaType.equalsIgnoreCase("video")) {
                            Utils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onVideoResponse(entity, Uri.parse(creativeURL));
                                }
                            });
                        } else if (creativeType.contains("text/html")) {
                            Utils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onHtmlResponse(entity, creativeURL);
                                }
                            });
                        } else {
                            Utils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onError(entity, new oblaria.api.Error(-1, INVALID_CONTENT_TYPE));
                                }
                            });
                            Logger.e(INVALID_CONTENT_TYPE + ": " + creativeType);
                        }
                    }
                }
                // CHECKSTYLE IGNORE check FOR NEXT 1 LINE
            } catch (final JSONException exception) {
                Logger.e(exception);
                Utils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onError(entity, new oblaria.api.Error(-1, exception.getMessage()));
                    }
                });
            }
        }
    }

    private final PlatformClient client;
    /**
     * getImages() returns this list itself, so changes made by callers show up in this Entity.
     */
    private final ArrayList<String> images = new ArrayList<>();

    private String creativeLink;
    private String id;
    private String title;
    private String description;
    private JSONObject json;
    /**
     * Becomes true only through the JSON constructor, even when parsing that JSON fails.
     */
    private boolean hasDetails = false;

    private Entity(PlatformClient client, String id, String href) {
        this.client = client;
        this.id = id;
        this.creativeLink = href;
        hasDetails = false;
    }

    /**
     * Accepts either {"data": {...}} or the bare object. Fields read with optString become "" when
     * absent. creativeLink stays null when there is no links object. json stays null if parsing
     * fails.
     */
    private Entity(PlatformClient client, String json) {
        this.client = client;
        hasDetails = true;

        try {
            this.json = new JSONObject(json);
            if (this.json.has(JSON_FIELD_DATA)) {
                this.json = this.json.getJSONObject(JSON_FIELD_DATA);
            }

            id = this.json.optString(JSON_FIELD_ID);
            JSONObject attributes = this.json.optJSONObject(JSON_FIELD_ATTRIBUTES);
            if (attributes != null) {
                description = attributes.optString(JSON_FIELD_DESCRIPTION);
                title = attributes.optString(JSON_FIELD_TITLE);
                JSONArray imgs = attributes.optJSONArray(JSON_FIELD_IMAGES);
                if (imgs != null) {
                    for (int i = 0; i < imgs.length(); ++i) {
                        // A JSONException here stops parsing. Images read so far are kept, and
                        // creativeLink is left unset.
                        images.add(imgs.getString(i));
                    }
                }
            }
            JSONObject links = this.json.optJSONObject(JSON_FIELD_LINKS);
            if (links != null) {
                creativeLink = links.optString(JSON_FIELD_CREATIVE);
            }
            // CHECKSTYLE IGNORE check FOR NEXT 1 LINE
        } catch (JSONException exception) {
            Logger.e(exception);
        }
    }

    // Blocks until the service responds
    private static List<Entity> retrieve(PlatformClient client, List<String> ids, boolean searchPublic) {
        // The latch starts at one and is counted down on both the result and the error path. await
        // has no timeout, so this waits for as long as the client withholds a callback.
        final CountDownLatch latch = new CountDownLatch(1);
        final ArrayList<Entity> entities = new ArrayList<>();
        client.retrieveEntities(ids, searchPublic, new ResponseListener() {
            @Override
            public void onResult(Request request, String details) {
                Logger.e(details);
                try {
                    JSONObject payload = new JSONObject(details);
                    JSONArray array = payload.getJSONArray(Entity.JSON_FIELD_DATA);
                    Builder builder = new Builder(client);

                    for (int i = 0; i < array.length(); ++i) {
                        // Each element is turned back into JSON text and parsed again by
                        // build(String).
                        entities.add(builder.build(array.getString(i)));
                    }
                    // CHECKSTYLE IGNORE check FOR NEXT 1 LINE
                } catch (JSONException exception) {
                    Logger.e(exception);
                }
                // Counted down only after the loop, so the list is complete when await returns.
                // The latch also makes those writes visible to the waiting thread.
                latch.countDown();
            }

            @Override
            public void onError(Request request, ResponseError responseError) {
                Logger.e("%d: %s", responseError.getCode(), responseError.getMessage());
                latch.countDown();
            }
        });

        try {
            latch.await();
            // CHECKSTYLE IGNORE check FOR NEXT 1 LINE
        } catch (InterruptedException exception) {
            // On interrupt the list is returned as it stands, which may be empty.
            Logger.e(exception);
        }

        return entities;
    }

    /**
     * Retrieve a creative to handle the given entity: the main difference between this method and
     * the next one is this one does
     * not provide custom filters (i.e., location and preferred data types), while the latter does.
     *
     * @see oblaria.api.model.Entity#retrieveCreative(OnCreativeResponseListener, Filter)
     *
     * @param listener to use to notify the outcomes of the creative retrieval.
     */
    public void retrieveCreative(OnCreativeResponseListener listener) {
        retrieveCreative(listener, new Filter().addType("*%2F*"));
    }

    /**
     * Retrieve a creative to handle the given entity, filtered by location and data types.
     *
     * @see oblaria.api.model.Entity#retrieveCreative(OnCreativeResponseListener)
     * @see oblaria.api.model.Entity.Filter
     *
     * @param listener to use to notify the outcomes of the creative retrieval.
     * @param filter the filter to use to properly handle the returned creative.
     */
    public void retrieveCreative(OnCreativeResponseListener listener, Filter filter) {
        // A null listener is logged and no request is sent. A null filter or an empty type list
        // falls back to the wildcard. Types are copied, so later changes to the filter do not
        // affect this request.
        if (listener != null) {
            final List<String> types = new ArrayList<>();
            Location location = null;
            if (filter == null) {
                types.add("*%2F*");
            } else {
                if (filter.acceptTypes.isEmpty()) {
                    types.add("*%2F*");
                } else {
                    types.addAll(filter.acceptTypes);
                }
                location = filter.location;
            }

            ResponseListener clientListener = new ResponseListener() {
                @Override
                public void onResult(Request request, String response) {
                    Logger.d("%s", response);
                    // Reports Ok once onResponse returns, whether or not the response held a
                    // usable creative.
                    listener.onResponse(Entity.this, response);
                    Entity.this.client.report(new Creative(Entity.this.getId(), Utils.concatenate(types))
                            .setResponseStatus(Creative.Status.Ok));
                }

                @Override
                public void onError(Request request, final ResponseError responseError) {
                    // Every error code is reported as NotFound, after onError is posted to the UI
                    // thread.
                    Logger.e("%d: %s", responseError.getCode(), responseError.getMessage());
                    Utils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(Entity.this,
                                    new oblaria.api.Error(responseError.getCode(), responseError.getMessage()));
                        }
                    });

                    Entity.this.client.report(new Creative(Entity.this.getId(), Utils.concatenate(types))
                            .setResponseStatus(Creative.Status.NotFound));
                }
            };

            client.retrieveCreative(id, types, location, clientListener);
        } else {
            Logger.e("Listener is invalid");
        }
    }

    /**
     * Gets the unique ID associated to this entity.
     * @return String
     */
    public String getId() {
        return id;
    }

    /**
     * Gets the link to the associated creative.
     * @return String
     */
    public String getCreativeLink() {
        return creativeLink;
    }

    /**
     * Gets the description of the entity.
     * <p>Tip: this method returns a valid string only if tha boolean #hasDetails is set to <b>true<b></p>.
     * @return String
     *
     * @see oblaria.api.model.Entity#hasDetails
     */
    public String getDescription() {
        return description;
    }

    /**
     * Gets the list of image URLs associated to this entity.
     * <p>Tip: this method returns a valid list only if tha boolean #hasDetails is set to <b>true<b></p>.
     * @return List
     *
     * @see oblaria.api.model.Entity#hasDetails
     */
    public List<String> getImages() {
        return images;
    }

    /**
     * Gets the title of the entity.
     * <p>Tip: this method returns a valid string only if tha boolean #hasDetails is set to <b>true<b></p>.
     * @return String
     *
     * @see oblaria.api.model.Entity#hasDetails
     */
    public String getTitle() {
        return title;
    }

    /**
     * Checks to see if this instance of Entity has full details, i.e. it was built from its JSON
     * representation.
     * @return boolean
     */
    public boolean hasDetails() {
        return hasDetails;
    }

    /**
     * The JSON representation of this entity.
     * @return JSONObject
     */
    public JSONObject toJson() {
        // Returns null for an entity built from an ID and link. When the input had a data wrapper,
        // this is the inner object.
        return json;
    }
}
