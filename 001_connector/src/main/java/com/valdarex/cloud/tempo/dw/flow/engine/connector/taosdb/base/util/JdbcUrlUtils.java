package com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * jdbc url 工具
 */
public class JdbcUrlUtils {

  private static final Logger logger = LoggerFactory.getLogger(JdbcUrlUtils.class);

  private static final String JDBC_SCHEMA_PREFIX = "jdbc";

  private String url;

  public JdbcUrlUtils(String url) {
    this.url = url;
  }

  /**
   * Returns null rather than "" when the text parses but has no scheme; only a syntax error gives
   * "".
   */
  public String getSchema() {
    try {
      URI uri = new URI(url);
      return uri.getScheme();
    } catch (URISyntaxException e) {
      logger.error("", e);
    }
    return "";
  }

  /**
   * Case-sensitive, so a URL starting "JDBC:" is not treated as JDBC.
   */
  public boolean isJdbcSchema(){
    return JDBC_SCHEMA_PREFIX.equals(getSchema());
  }

  public String getDbType() {
    URI realUri = getRealUri();
    if(Objects.isNull(realUri)){
      return "";
    }
    return realUri.getScheme();
  }

  public String getHost() {
    URI realUri = getRealUri();
    if(Objects.isNull(realUri)){
      return "";
    }
    return realUri.getHost();
  }

  private URI getRealUri() {
    if (!isJdbcSchema()) {
      logger.warn("{} not is jdbc url", url);
      return null;
    }
    // Safe only because isJdbcSchema proved the scheme is exactly "jdbc".
    String realUrl = url.substring("jdbc:".length());
    try {
      return new URI(realUrl);
    } catch (URISyntaxException e) {
      logger.error("", e);
    }
    return null;
  }
}
