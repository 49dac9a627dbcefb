// Stand-in for Firebase Performance Monitoring's FirebasePerfUrlConnection: no metrics server is
// reachable, so a connection is not wrapped; instrument returns the connection it is given.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        return connection;
    }
}
