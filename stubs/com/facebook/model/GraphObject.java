// Stand-in for the Facebook SDK 3.x GraphObject: a graph object backed by a JSONObject.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
    JSONObject getInnerJSONObject();

    Object getProperty(String propertyName);

    final class Factory {
        public static <T extends GraphObject> T create(JSONObject json, Class<T> graphObjectClass) {
            // Always wraps the JSON as a GraphUser, so any other GraphObject subinterface throws
            // ClassCastException, unlike the SDK's proxy for any interface.
            return graphObjectClass.cast(new JsonUser(json));
        }

        private static final class JsonUser implements GraphUser {
            private final JSONObject json;

            JsonUser(JSONObject json) {
                this.json = json;
            }

            public JSONObject getInnerJSONObject() {
                return json;
            }

            public Object getProperty(String propertyName) {
                return json.opt(propertyName);
            }

            private String text(String key) {
                Object value = json.opt(key);
                return value == null ? null : value.toString();
            }

            public String getId() {
                return text("id");
            }

            public String getFirstName() {
                return text("first_name");
            }

            public String getLastName() {
                return text("last_name");
            }

            public String getBirthday() {
                return text("birthday");
            }
        }
    }
}
