package app.net.config;

import org.apache.http.config.MessageConstraints;
import org.apache.http.params.HttpParams;

@Deprecated
public final class ConnectionConfigs {
    private ConnectionConfigs() {
    }

    /**
     * Keys missing from params fall back to -1; how -1 is read is left to MessageConstraints.
     */
    public static MessageConstraints buildConnectionConfig(HttpParams params) {
        return MessageConstraints
                .custom()
                .setMaxHeaderCount(params.getIntParameter("http.connection.max-header-count", -1))
                .setMaxLineLength(params.getIntParameter("http.connection.max-line-length", -1))
                .build();
    }
}
