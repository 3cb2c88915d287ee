package app.net.config;

import app.net.http.core.constraints.MessageLimits;

@Deprecated
public final class ConnectionConfigs {
    private ConnectionConfigs() {
    }

    /**
     * Keys missing from params fall back to -1; how -1 is read is left to MessageLimits.
     */
    public static MessageLimits buildConnectionConfig(Parameters params) {
        return MessageLimits
                .builder()
                .setMaxHeaderCount(params.getInt("http.connection.max-header-count", -1))
                .setMaxLineLength(params.getInt("http.connection.max-line-length", -1))
                .build();
    }
}
