package com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.option;

import java.io.Serializable;
import java.util.Optional;
import java.util.Properties;

/**
 * Description: taos-db连接配置，随连接提供者序列化到任务
 *
 */
public class TaosConnectConfigs implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String url;
    private final String username;
    private final String password;
    private final Properties urlProperties;

    private TaosConnectConfigs(String url, String username, String password, Properties urlProperties) {
        this.url = url;
        this.username = username;
        this.password = password;
        this.urlProperties = urlProperties;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public Optional<Properties> getUrlProperties() {
        return Optional.ofNullable(urlProperties);
    }

    /**
     * Builder of {@link TaosConnectConfigs}.
     */
    public static class Builder {
        private String url;
        private String username;
        private String password;
        private Properties urlProperties;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder urlProperties(Properties urlProperties) {
            this.urlProperties = urlProperties;
            return this;
        }

        public TaosConnectConfigs build() {
            return new TaosConnectConfigs(url, username, password, urlProperties);
        }
    }
}
