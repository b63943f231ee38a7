/*
 * Stand-in for the Parse Android SDK's Parse class (com.parse): only naming the server, as
 * StarterApplication does. The server is the cloud service stand-in here.
 */
package com.parse;

import android.content.Context;

public class Parse {
    static String applicationId;
    static String server;

    public static void initialize(Configuration configuration) {
        applicationId = configuration.applicationId;
        server = configuration.server;
    }

    public static class Configuration {
        final String applicationId;
        final String server;

        private Configuration(Builder builder) {
            applicationId = builder.applicationId;
            server = builder.server;
        }

        public static class Builder {
            private String applicationId;
            private String server;

            public Builder(Context context) {
            }

            public Builder applicationId(String applicationId) {
                this.applicationId = applicationId;
                return this;
            }

            public Builder server(String server) {
                this.server = server;
                return this;
            }

            public Configuration build() {
                return new Configuration(this);
            }
        }
    }
}
