/*
 * Reads and writes configuration documents through one shared CrudRepository and binds the JSON
 * results to typed DTOs with Jackson; it also resolves a work directory and loads thread-pool
 * settings. Typed queries flow from findByFilter, which builds a MongoDB-style `$in` filter, to
 * getConfigurationByFilter, which runs the repository query. The resulting JSONArray goes to
 * validateAndMapJsonArrayToClass, which maps each element through mapJsonArraytoClass and
 * mapToClass. getAllConfig() and getConfigByType ask ExtensionFactory which DTO class belongs to
 * each extension type before querying. Shared state is the repository fetched at class load, one
 * static ObjectMapper used by mapToClass, and the lazily cached workPath.
 */
package com.dorrerio.extension.utils;

import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.dorrerio.extension.client.dto.ExtensionConfigBaseDto;
import com.dorrerio.extension.constant.ExtensionConfigCollection;
import com.dorrerio.extension.enums.ExtensionTypeEnum;
import com.dorrerio.extension.factory.ExtensionFactory;
import com.dorrerio.extension.httpclient.redisObjectDto;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.redisson.api.RMapCache;

public class ExtensionUtils {

    private static final Logger log = LogManager.getLogger(ExtensionUtils.class);
    /**
     * Used only by mapToClass; convertTOJSON builds its own mapper per call so that its escaping
     * and null-omission settings stay local to serialization.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Fetched once when the class initializes; every repository call in this class passes null as
     * its last argument.
     */
    public static final CrudRepository crudRepository = DBManagerFactory.getDBManagerInstance().getRepository();
    /**
     * Expiry in days applied when fillParamMapForResponseKey re-puts a cache entry.
     */
    private static final long redisCacheTimeOut = 7;
    /**
     * Holds the first value getWorkPath resolves, so later calls skip the property and environment
     * lookups.
     */
    static String workPath = null;

    public static String convertTOJSON(Object object) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(JsonGenerator.Feature.ESCAPE_NON_ASCII, true);
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            return objectMapper.writeValueAsString(object);
        } catch (Exception e) {
            log.error("Serialization Exception - {}", e);
            return null;
        }
    }

    /**
     * Each element is stringified and re-parsed by mapToClass; elements that fail or map to null
     * are dropped, so the result can be shorter than the input but is never null.
     */
    public static <T> List<T> mapJsonArraytoClass(JSONArray responseList, Class<T> className) {
        List<T> dataList = new ArrayList<>();
        for (Object jsonObject : responseList) {
            try {
                T data = mapToClass(className, jsonObject.toString());
                if (data != null) {
                    dataList.add(data);
                }
            } catch (Exception e) {
                log.error("Error while mapping JSON object to class {}: {}", className.getSimpleName(), e.getMessage(), e);
            }
        }
        return dataList;
    }

    /**
     * When the document carries `_id` as `{"$oid": ...}`, the hex text moves to an `id` field
     * before binding, e.g. {"_id":{"$oid":"ab12"},"x":1} binds as {"x":1,"id":"ab12"}; otherwise
     * the raw string is bound directly. Returns null on any parse or binding error.
     */
    public static <T> T mapToClass(Class<T> className, String data) {
        try {
            JsonNode rootNode = objectMapper.readTree(data);
            JsonNode idNode = rootNode.path("_id").path("$oid");
            // path() yields a missing node rather than null when `_id` or `$oid` is absent, so no
            // null checks are needed; a present `$oid` also implies the root is an object, which
            // makes the casts below hold.
            if (!idNode.isMissingNode()) {
                ((ObjectNode) rootNode).put("id", idNode.asText());
                ((ObjectNode) rootNode).remove("_id");
                return objectMapper.treeToValue(rootNode, className);
            }
            return objectMapper.readValue(data, className);
        } catch (Exception e) {
            log.error("Exception - {}", e);
            return null;
        }
    }

    /**
     * insert, update and deleteAll forward to the repository unchanged, adding only the trailing
     * null argument.
     */
    public static JSONObject insert(String collectionName, String document) {
        return crudRepository.insert(collectionName, document, null);
    }

    public static JSONObject update(String collectionName, String _id, String document) {
        return crudRepository.update(collectionName, _id, document, null);
    }

    public static JSONObject deleteAll(String collectionName, List<String> _id) {
        return crudRepository.deleteAll(collectionName, _id, null);
    }

    /**
     * For key "extensionType" and values ["ALERT", 3] the filter is {"extensionType": {"$in":
     * ["ALERT",3]}}; non-string values are written unquoted through String.valueOf, and an empty
     * list yields "$in": [].
     */
    public static <T> List<T> findByFilter(Class<T> className, String key, List<?> values, String collectionName) {
        // String values are escaped so they cannot break out of the JSON string literal
        String filter = "{\"" + key + "\": {\"$in\": " + values.stream()
                .map(value -> value instanceof String
                        ? "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\""
                        : String.valueOf(value))
                .collect(Collectors.joining(",", "[", "]")) + "}}";
        return getConfigurationByFilter(className, filter, collectionName);
    }

    // Generic method to fetch configuration by filter
    static <T> List<T> getConfigurationByFilter(Class<T> className, String filter, String collectionName) {
        return validateAndMapJsonArrayToClass(className, crudRepository.findByFilter(collectionName, filter, null));

    }

    /**
     * Has three outcomes: an empty list for null or empty input or any exception, null for the
     * repository's status=false marker, and otherwise the mapped list. Callers such as
     * getAllConfig() test for null to tell the error case apart.
     */
    static <T> List<T> validateAndMapJsonArrayToClass(Class<T> className, JSONArray prevDocument) {
        try {
            if (prevDocument == null || prevDocument.isEmpty()) {
                log.debug("No documents found for class: {} from MongoDB: {}", className, prevDocument);
                return Collections.emptyList();
            }

            // A single element whose status does not parse as true is treated as a connection
            // error rather than data; e.g. [{"status":false}] or [{"status":"no"}] returns null.
            if (prevDocument.size() == 1) {
                JSONObject obj = (JSONObject) prevDocument.get(0);
                if (obj.containsKey("status") && !Boolean.parseBoolean(String.valueOf(obj.get("status")))) {
                    log.error("MongoDB returned status=false. Error in establishing connection with MongoDB.");
                    return null;
                }
            }

            log.debug("Fetched configuration list from MongoDB: {}", prevDocument);

            List<T> configurationList = mapJsonArraytoClass(prevDocument, className);
            log.debug("Converted JSONArray to List<{}>: {}", className.getSimpleName(), configurationList);

            return configurationList;
        } catch (Exception e) {
            log.error("Exception occurred while mapping JSON array to class {}: {}", className.getSimpleName(), e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    /**
     * Returns the raw array without binding and replaces null or empty results with a new empty
     * array; the status=false marker is not checked here and is passed through.
     */
    public static JSONArray getAllConfig(String collectionName, String filter) {
        JSONArray prevDocument = crudRepository.findByFilter(collectionName, filter, null);
        if (prevDocument == null || prevDocument.isEmpty()) {
            log.debug("No documents found in collection: {} with filter: {}", collectionName, filter);
            return new JSONArray();
        }
        return prevDocument;
    }

    /**
     * Runs one query per type-to-class pair from the factory and concatenates the results,
     * skipping types whose query returned null; the element type T is an unchecked cast chosen by
     * the caller.
     */
    public static <T> List<T> getAllConfig() {
        List<ExtensionConfigBaseDto> configMessages = new ArrayList<>();

        ExtensionFactory.getAllMessageClass().forEach((extensionType, messageClass) -> {
            String typeName = extensionType.name();

            List<ExtensionConfigBaseDto> messages = (List<ExtensionConfigBaseDto>) findByFilter(messageClass, "extensionType", Collections.singletonList(typeName), ExtensionConfigCollection.Cav_Extension_Config_Collection);
            if (messages != null) {
                configMessages.addAll(messages);
            }
        });

        return (List<T>) configMessages;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for an unknown name and NullPointerException
     * for null, and neither is caught here; the result can also be null when the repository
     * reports status=false.
     */
    public static <T> List<T> getConfigByType(String extensionType) {
        // Convert string to Enum

        ExtensionTypeEnum extTypeEnum = ExtensionTypeEnum.valueOf(extensionType);

        // Get class from factory
        Class<? extends ExtensionConfigBaseDto> messageClass = ExtensionFactory.getMessageClass(extTypeEnum);

        if (messageClass == null) {
            return Collections.emptyList();
        }

        return (List<T>) findByFilter(messageClass, "extensionType", Collections.singletonList(extensionType), ExtensionConfigCollection.Cav_Extension_Config_Collection);
    }

    /**
     * Resolution order is the NS_WDIR system property, then the NS_WDIR environment variable, then
     * a fixed per-OS default; whichever wins is kept in workPath for later calls. On an exception
     * the current workPath, possibly null, is returned.
     */
    public static String getWorkPath() {
        try {
            if (workPath != null) {
                return workPath;
            }
            String osname = System.getProperty("os.name").trim().toLowerCase();
            workPath = System.getProperty("NS_WDIR");
            if (workPath == null) {
                workPath = System.getenv("NS_WDIR");
                if (workPath != null) {
                    return workPath;
                }
                if (osname.startsWith("win")) {
                    workPath = "C:/home/dorrerio/work";
                } else {
                    workPath = "/home/dorrerio/work";
                }
            }
            return workPath;

        } catch (Exception e) {
            return workPath;
        }
    }

    /**
     * This method is used to fill the param map for response key.
     */
    public static void fillParamMapForResponseKey(JsonNode extJson, Map<String, Object> paramMap, RMapCache<String, String> rMap, String uniqEventKey, redisObjectDto redisObj, String responseKey) {
        // The responseKey argument only gates the lookup; it is then overwritten with extJson's
        // "responseKey" text, which becomes the paramMap key. Because redisObj is reassigned
        // locally, the caller's object is not changed.
        if (responseKey != null) {
            String jsonValue = rMap.get(uniqEventKey);
            responseKey = extJson.get("responseKey").asText();
            if (jsonValue == null) {
                log.debug("correlation value is not present for this key : " + uniqEventKey);
            } else {
                // Writing back the same value resets the entry's expiry to redisCacheTimeOut days,
                // so an entry that keeps being read does not expire.
                rMap.put(uniqEventKey, jsonValue, redisCacheTimeOut, TimeUnit.DAYS);
                redisObj = mapToClass(redisObjectDto.class, jsonValue);
                paramMap.put(responseKey, redisObj.getResponseKeyValue());
            }
        }
    }

    /**
     * Returns keys "min", "max" (Integer) and "aliveTime" (Long), read from the threadPool object
     * of the first document only. The defaults 5, 10 and 60 are used when the collection is empty,
     * when status=false is returned, or on any exception. The database field is named idleTime,
     * but the output key is aliveTime.
     */
    public static Map<String, Object> fillInitialValuesForNotificationThreadPool() {
        Map<String, Object> threadPoolConfig = new HashMap<>();
        try {
            String collectionName = ExtensionConfigCollection.Notification_Thread_Pool_Settings;
            String query = null;
            JSONArray prevDoc = crudRepository.find(collectionName, query);
            int defaultMin = 5;
            int defaultMax = 10;
            long defaultAliveTime = 60;
            if (prevDoc == null || prevDoc.size() == 0) {
                // Using default values for the thread pool configuration
                log.info("NotificationSettings collection is empty. Using default values: min={}, max={}, idleTime={}",
                        defaultMin, defaultMax, defaultAliveTime);

                threadPoolConfig.put("min", defaultMin);
                threadPoolConfig.put("max", defaultMax);
                threadPoolConfig.put("aliveTime", defaultAliveTime);
                return threadPoolConfig;
            }
            // Get the first document (assuming single configuration document)
            JSONObject firstDoc = (JSONObject) prevDoc.get(0);
            if (firstDoc.containsKey("status") && !Boolean.parseBoolean(String.valueOf(firstDoc.get("status")))) {
                log.error("MongoDB returned status=false, Error in making connection with mongo db. Falling back to default values: min={}, max={}, idleTime={}", defaultMin, defaultMax, defaultAliveTime);
                threadPoolConfig.put("min", defaultMin);
                threadPoolConfig.put("max", defaultMax);
                threadPoolConfig.put("aliveTime", defaultAliveTime);
                return threadPoolConfig;
            }
            JSONObject threadPool = (JSONObject) firstDoc.get("threadPool");
            // Each field falls back on its own, e.g. {"threadPool":{"max":20}} gives min=5,
            // max=20, aliveTime=60. A missing threadPool or a non-numeric value throws, and the
            // catch block then returns all defaults.
            int min = threadPool.get("min") != null ? ((Number) threadPool.get("min")).intValue() : defaultMin;
            int max = threadPool.get("max") != null ? ((Number) threadPool.get("max")).intValue() : defaultMax;
            long aliveTime = threadPool.get("idleTime") != null ? ((Number) threadPool.get("idleTime")).longValue() : defaultAliveTime;
            log.info("Fetched thread pool config from DB: min={}, max={}, idleTime={}", min, max, aliveTime);
            threadPoolConfig.put("min", min);
            threadPoolConfig.put("max", max);
            threadPoolConfig.put("aliveTime", aliveTime);
            return threadPoolConfig;
        } catch (Exception e) {
            int min = 5;
            int max = 10;
            long aliveTime = 60;
            log.error("Exception while fetching NotificationSettings from DB. Using default values: min={}, max={}, idleTime={}",
                    min, max, aliveTime, e);
            threadPoolConfig.put("min", min);
            threadPoolConfig.put("max", max);
            threadPoolConfig.put("aliveTime", aliveTime);
            return threadPoolConfig;
        }
    }
}
