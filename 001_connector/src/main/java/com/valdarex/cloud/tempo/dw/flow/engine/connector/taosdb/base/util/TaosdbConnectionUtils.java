/*
 * Reads the major and minor numbers from a dotted database version string. Each getter parses the
 * string again and yields 0 when the string cannot be read.
 */
package com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 连接工具类 */
public class TaosdbConnectionUtils {

  private static final Logger logger = LoggerFactory.getLogger(TaosdbConnectionUtils.class);

  private static final String VERSION_SPLIT = "\\.";

  private TaosdbConnectionUtils() {}

  public static int getDatabaseMajorVersion(String version) {
    List<Integer> versionNumbers = parseVersion(version);
    return versionNumbers.isEmpty() ? 0 : versionNumbers.get(0);
  }

  public static int getDatabaseMinorVersion(String version) {
    List<Integer> versionNumbers = parseVersion(version);
    // get(1) cannot fail because parseVersion returns either an empty list or exactly four numbers.
    return versionNumbers.isEmpty() ? 0 : versionNumbers.get(1);
  }

  private static List<Integer> parseVersion(String version) {
    List<Integer> versionSplit = Collections.emptyList();
    if (StringUtils.isBlank(version)) {
      return versionSplit;
    }
    try {
      versionSplit =
          Arrays.asList(version.split(VERSION_SPLIT)).stream()
              .map(Integer::parseInt)
              .collect(Collectors.toList());
    } catch (NumberFormatException e) {
      logger.error("", e);
    }

    return versionSplit.size() == 4 ? versionSplit : Collections.emptyList();
  }
}
