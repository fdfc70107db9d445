package com.dorrerio.extension.utils;

import com.dorrerio.extension.ExtensionConfigurationLoader;
import com.dorrerio.extension.client.dto.EventsDto;
import com.dorrerio.extension.client.dto.ExtensionConfigBaseDto;
import com.dorrerio.extension.constant.ExtensionConstants;
import com.dorrerio.extension.httpclient.HttpRequestDto;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds outgoing notification requests from an extension's JSON config in three steps. It filters
 * configurations by event type, substitutes placeholders, and then assembles an HTTP request DTO.
 */
public class NotificationProcessorUtils {

    private static final Logger log = LogManager.getLogger(NotificationProcessorUtils.class);
    // Precompiled pattern for ${} replacement (e.g., ${variableName})
    private static final Pattern DOLLAR_PATTERN = Pattern.compile("\\$\\{([^}]+)}");

    /**
     * Converts source JSON based on event type, retaining non-configuration fields and configurations with matching event types.
     *
     * @param sourceNode The source JSON node containing configurations and other fields.
     * @param eventType The event type to filter configurations.
     * @return JsonNode containing non-configuration fields and filtered configurations.
     */
    public static JsonNode convertJsonBasedOnEventType(JsonNode sourceNode, int eventType) {
        // The result always holds a "configurations" array, even when no configuration matches or
        // the source has none. An exception returns whatever had been copied by then.
        ObjectMapper objectMapper = new ObjectMapper();
        ObjectNode destinationNode = objectMapper.createObjectNode();
        try {
            // Copy all non-configuration fields, excluding internal keys starting with "__config"
            Iterator<Map.Entry<String, JsonNode>> fields = sourceNode.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> entry = fields.next();
                String key = entry.getKey();
                // Skip the "configurations" field and any keys starting with "__config"
                if (!"configurations".equals(key) && !key.startsWith("__config")) {
                    // Recursively filter nested JSON objects or arrays
                    destinationNode.put(key, removeConfigKeys(entry.getValue(), objectMapper));
                }
            }
            // Create a new configurations array for matching entries
            ArrayNode newConfigurations = objectMapper.createArrayNode();
            JsonNode sourceConfigurations = sourceNode.get("configurations");
            if (sourceConfigurations != null && sourceConfigurations.isArray()) {
                // Process each configuration object
                for (JsonNode config : sourceConfigurations) {
                    JsonNode eventTypes = config.get("eventTypes");
                    if (eventTypes != null && eventTypes.isArray()) {
                        // Check if eventType matches any value in the eventTypes list
                        for (JsonNode event : eventTypes) {
                            // asInt also parses numeric text, so "3" in eventTypes matches event
                            // type 3.
                            if (event.asInt() == eventType) {
                                // Add the configuration object, filtering internal keys
                                newConfigurations.add(removeConfigKeys(config, objectMapper));
                                // Stops after the first hit so that a configuration is added only
                                // once, even if its eventTypes list repeats a value.
                                break;
                            }
                        }
                    }
                }
            }
            // Append the new configurations array to the destination node
            destinationNode.put("configurations", newConfigurations);
        } catch (Exception e) {
            log.error("Error in convertJsonBasedOnEventType: ", e);
        }
        return destinationNode;
    }

    /**
     * Recursively removes fields starting with "__config" from JSON objects or arrays.
     *
     * @param node The JSON node to filter.
     * @param objectMapper The ObjectMapper instance for creating nodes.
     * @return JsonNode with internal fields removed.
     */
    private static JsonNode removeConfigKeys(JsonNode node, ObjectMapper objectMapper) {
        // Builds new nodes rather than editing the input, so the source tree stays unchanged.
        // Scalar nodes are shared rather than copied.
        if (node.isObject()) {
            // Create a new object node to store filtered fields
            ObjectNode filteredNode = objectMapper.createObjectNode();
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> entry = fields.next();
                String fieldName = entry.getKey();
                // Skip keys starting with "__config"
                if (!fieldName.startsWith("__config")) {
                    filteredNode.put(fieldName, removeConfigKeys(entry.getValue(), objectMapper));
                }
            }
            return filteredNode;
        } else if (node.isArray()) {
            // Create a new array node to store filtered elements
            ArrayNode filteredArray = objectMapper.createArrayNode();
            for (JsonNode item : node) {
                // Recursively filter nested nodes
                filteredArray.add(removeConfigKeys(item, objectMapper));
            }
            return filteredArray;
        }
        // For primitive values or other types, return the node as-is
        return node;
    }

    /**
     * Builds a parameterized payload by filtering JSON based on event type and replacing placeholders.
     *
     * @param extJson The source JSON node.
     * @param eventType The event type to filter configurations.
     * @param paramMap Map of parameters for placeholder replacement.
     * @return Updated JsonNode with placeholders replaced.
     */
    public static JsonNode payloadBuilder(JsonNode extJson, Integer eventType, Map<String, Object> paramMap) {
        // Returns null on failure, so callers must check before use.
        try {
            // Filter JSON based on event type
            JsonNode configExtJson = convertJsonBasedOnEventType(extJson, eventType);
            // Replace placeholders in the filtered JSON
            return parameterizeJson(configExtJson, paramMap, null);
        } catch (Exception e) {
            log.error("Error in payloadBuilder: ", e);
            return null;
        }
    }

    /**
     * Replaces placeholders in a JSON node with values from paramMap.
     *
     * @param jsonNode The input JSON node.
     * @param paramMap Map of parameters for placeholder replacement.
     * @param atMap Map for additional replacements (currently unused).
     * @return Updated JsonNode with placeholders replaced.
     */
    public static JsonNode parameterizeJson(JsonNode jsonNode, Map<String, Object> paramMap, Map<String, Object> atMap) {
        // Works on a copy made by valueToTree so that the caller's tree is not modified. On an
        // exception, the original input is returned without any substitution.
        ObjectMapper mapper = new ObjectMapper();
        JsonNode clonedNode = null;
        ObjectNode incidentSeverityNode = null;
        try {
            // Clone the input JSON to modify it
            clonedNode = mapper.valueToTree(jsonNode);
            // Extract the incident_severity node if present
            if (clonedNode.has("incident_severity") && clonedNode.get("incident_severity").isObject()) {
                // This is the same node object that sits inside the tree being walked.
                // Placeholders inside incident_severity are substituted as the walk reaches them,
                // and lookups after that point see the substituted values.
                incidentSeverityNode = (ObjectNode) clonedNode.get("incident_severity");
            }
            // Recursively replace placeholders in the JSON
            replacePlaceholders(clonedNode, paramMap, atMap, incidentSeverityNode);
            return clonedNode;
        } catch (Exception e) {
            log.error("Error in parameterizeJson: ", e);
            return jsonNode;
        }
    }

    /**
     * Recursively replaces placeholders in JSON nodes with values from paramMap.
     *
     * @param node The JSON node to process.
     * @param paramMap Map of parameters for placeholder replacement.
     * @param atMap Map for additional replacements (currently unused).
     * @param incidentSeverityNode ObjectNode containing dynamic severity configurations.
     */
    private static void replacePlaceholders(JsonNode node, Map<String, Object> paramMap, Map<String, Object> atMap, ObjectNode incidentSeverityNode) {
        try {
            if (node.isObject()) {
                ObjectNode objectNode = (ObjectNode) node;
                // Iterate through all field names in the object
                for (Iterator<String> fieldNames = objectNode.fieldNames(); fieldNames.hasNext();) {
                    String fieldName = fieldNames.next();
                    JsonNode value = objectNode.get(fieldName);
                    // Skip placeholder replacement for fields "ct" and "cp" (handled separately)
                    if (fieldName.equalsIgnoreCase("ct") || fieldName.equalsIgnoreCase("cp")) {
                        // For ct and cp, the whole value must look like ${name}. substring(2,
                        // len-1) strips "${" and "}", so "${ticket}" becomes "ticket". A value
                        // shorter than three characters names no key, so the field becomes empty.
                        String updatedValue = value.asText().trim();
                        updatedValue = updatedValue.length() > 2 ? updatedValue.substring(2, updatedValue.length() - 1) : "";
                        if (paramMap.get(updatedValue) != null) {
                            ObjectMapper mapper = new ObjectMapper();
                            // Convert the value to a JsonNode to support complex objects
                            JsonNode jsonNode = mapper.valueToTree(paramMap.get(updatedValue));
                            // The mapped value is stored as a JSON node, so maps and lists stay
                            // structured rather than becoming text. Replacing an existing key does
                            // not disturb the fieldNames iteration that is in progress.
                            objectNode.put(fieldName, jsonNode);
                        } else {
                            // Set empty string if value is null
                            objectNode.put(fieldName, "");
                        }
                    } else if (value.isTextual()) {
                        // Replace placeholders in text fields
                        String updatedValue = replaceValue(value.asText(), paramMap, atMap).trim();
                        // Apply additional replacement for incident_severity if present
                        if (incidentSeverityNode != null) {
                            updatedValue = replaceIncidentSeverity(updatedValue, incidentSeverityNode);
                        }
                        objectNode.put(fieldName, updatedValue);
                    } else {
                        // Recursively process nested nodes
                        replacePlaceholders(value, paramMap, atMap, incidentSeverityNode);
                    }
                }
            } else if (node.isArray()) {
                // Recursively process each element in the array
                for (JsonNode jsonNode : node) {
                    replacePlaceholders(jsonNode, paramMap, atMap, incidentSeverityNode);
                }
            }
        } catch (Exception e) {
            log.error("Error in replacePlaceholders: ", e);
        }
    }

    /**
     * Replaces placeholders in a string using paramMap.
     *
     * @param value The string to process.
     * @param paramMap Map of parameters for placeholder replacement.
     * @param atMap Map for additional replacements (currently unused).
     * @return String with placeholders replaced.
     */
    private static String replaceValue(String value, Map<String, Object> paramMap, Map<String, Object> atMap) {
        try {
            // Replace ${} placeholders
            value = replacePattern(value, DOLLAR_PATTERN, paramMap);
        } catch (Exception e) {
            log.error("Error in replaceValue: ", e);
        }
        return value;
    }

    /**
     * Replaces placeholders in a string based on a regex pattern and map.
     *
     * @param value The string to process.
     * @param pattern The regex pattern for placeholders.
     * @param map The map providing replacement values.
     * @return String with placeholders replaced.
     */
    private static String replacePattern(String value, Pattern pattern, Map<String, Object> map) {
        // A missing key and a null value both become "". Strings are trimmed, maps are serialized
        // as JSON, and anything else uses String.valueOf. For example, "Hi ${name}" with name="
        // Bob " gives "Hi Bob". If an exception occurs, the text built up to that point is
        // returned.
        Matcher matcher = pattern.matcher(value);
        StringBuffer result = new StringBuffer();
        String replacement;
        try {
            // Find all placeholders in the string
            while (matcher.find()) {
                String key = matcher.group(1);
                // getOrDefault returns null when the key is present with a null value, which is
                // why the null branch is needed.
                Object obj = map.getOrDefault(key, "");
                replacement = null;
                // Determine replacement value based on object type
                if (obj == null) {
                    replacement = "";
                } else if (obj instanceof String) {
                    replacement = ((String) obj).trim();
                } else if (obj instanceof Map) {
                    ObjectMapper mapper = new ObjectMapper();
                    // Convert Map to JSON string
                    replacement = mapper.writeValueAsString(obj);
                } else {
                    replacement = String.valueOf(obj);
                }
                // Log if replacement is empty
                if (replacement.isEmpty()) {
                    log.info("Placeholder value for '{}' not found in the map. Replacing with empty string.", key);
                }
                // Validate matcher group positions
                if (matcher.start() >= 0 && matcher.end() <= value.length()) {
                    // quoteReplacement makes any "$" or "\" in the value literal instead of being
                    // read as group references.
                    matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
                } else {
                    log.error("Invalid matcher group positions: start {}, end {}, value length {}", matcher.start(), matcher.end(), value.length());
                }
            }
            // Append the remaining part of the string
            matcher.appendTail(result);
        } catch (Exception e) {
            log.error("Error in replacePattern: ", e);
        }
        return result.toString();
    }

    /**
     * Replaces placeholders for incident_severity in a string.
     *
     * @param value The string to process.
     * @param incidentSeverityNode ObjectNode containing severity configurations.
     * @return String with incident_severity placeholders replaced.
     */
    private static String replaceIncidentSeverity(String value, ObjectNode incidentSeverityNode) {
        // Matches {incident_severity}.<severity>.<property> with no leading "$". A
        // "${incident_severity}" token is consumed by the ${} pass first. For example,
        // "{incident_severity}.Critical.priority" with {"Critical":{"priority":"1"}} gives "1".
        // The property part ends at a dot, whitespace or colon. References with no matching entry
        // are left unchanged.
        Pattern pattern = Pattern.compile("\\{incident_severity}\\.([^.]+)\\.([^.\\s:]+)");
        Matcher matcher = pattern.matcher(value);
        StringBuffer result = new StringBuffer();
        String replacement;
        // Find all incident_severity placeholders
        while (matcher.find()) {
            String severityKey = matcher.group(1);
            String propertyKey = matcher.group(2);
            replacement = null;
            // Retrieve replacement value from incidentSeverityNode
            if (incidentSeverityNode.has(severityKey) && incidentSeverityNode.get(severityKey).has(propertyKey)) {
                replacement = incidentSeverityNode.get(severityKey).get(propertyKey).asText();
            } else {
                // Keep the original placeholder if not found
                replacement = matcher.group(0);
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        // Append the remaining part of the string
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Adds fields from an object and its superclasses to a map for placeholder replacement.
     *
     * @param obj The object to extract fields from.
     * @param paramMap The map to add field values to.
     * @return Updated map with object fields.
     */
    public static Map<String, Object> addFieldsInParamMap(Object obj, Map<String, Object> paramMap) {
        // Walks from the runtime class up through its superclasses, and static fields are
        // included. putAll overwrites existing entries, so a superclass field overwrites a
        // subclass field with the same name, and either overwrites caller-supplied keys.
        try {
            // Process object and its superclasses
            for (Class<?> clazz = obj.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
                // Collect fields and their values into the paramMap
                paramMap.putAll(Arrays.stream(clazz.getDeclaredFields())
                        .peek(field -> field.setAccessible(true))
                        .collect(Collectors.toMap(
                                Field::getName,
                                field -> {
                                    try {
                                        Object value = field.get(obj);
                                        // Use "null" for null values
                                        return value != null ? value : "null";
                                    } catch (IllegalAccessException e) {
                                        // Log error and return placeholder for inaccessible fields
                                        log.error("Error accessing field: ", e);
                                        return "ACCESS_DENIED";
                                    }
                                },
                                // Resolve key conflicts by keeping existing values
                                (existing, replacement) -> existing
                        )));
            }
        } catch (Exception e) {
            log.error("Error in addFieldsInParamMap: ", e);
        }
        return paramMap;
    }

    /**
     * Creates an HttpRequestDto from a JSON node and parameter map.
     *
     * @param destJson The JSON node containing request details.
     * @param paramMap Map of parameters for dynamic JSON construction.
     * @param responseKey The key for response value lookup.
     * @return Constructed HttpRequestDto object.
     */
    public static HttpRequestDto makeHttpRequestDto(JsonNode destJson, Map<String, Object> paramMap, String responseKey) {
        // Always returns a DTO. If a step fails, the fields set before the failure are kept and
        // the later ones stay unset.
        HttpRequestDto reqDto = new HttpRequestDto();
        try {
            log.info("Processing JSON to create HttpRequestDto");
            // Extract URL based on responseKey presence
            if (responseKey != null && paramMap.get(responseKey) != null) {
                Optional.ofNullable(destJson.get("endPointForUpdate"))
                        .map(JsonNode::asText)
                        .ifPresent(reqDto::setUrl);
            } else {
                Optional.ofNullable(destJson.get("endPointForAdd"))
                        .map(JsonNode::asText)
                        .ifPresent(reqDto::setUrl);
            }
            log.debug("Extracted URL: {}", reqDto.getUrl());
            // Extract payload from configurations
            Optional.ofNullable(destJson.get("configurations"))
                    .filter(JsonNode::isArray)
                    .map(configs -> configs.path(0).get("body"))
                    .map(JsonNode::toString)
                    .ifPresent(reqDto::setPayload);
            log.debug("Extracted Payload: {}", reqDto.getPayload());
            // Extract headers from the 'header' node
            Map<String, String> headersMap = new HashMap<>();
            Optional.ofNullable(destJson.get("header"))
                    .filter(JsonNode::isObject)
                    .ifPresent(header -> {
                        for (Iterator<Map.Entry<String, JsonNode>> it = header.fields(); it.hasNext();) {
                            Map.Entry<String, JsonNode> entry = it.next();
                            // asText turns object or array header values into an empty string.
                            headersMap.put(entry.getKey(), entry.getValue().asText());
                        }
                    });
            reqDto.setHeader(headersMap);
            log.debug("Extracted Headers: {}", headersMap);
        } catch (Exception e) {
            log.error("Error in makeHttpRequestDto: {}", e.getMessage(), e);
        }
        return reqDto;
    }

    /**
     * Checks if a configuration contains a specific event ID.
     *
     * @param config The configuration to check.
     * @param eventId The event ID to search for.
     * @return True if the eventId is found in selected events, false otherwise.
     */
    public static boolean hasEventId(ExtensionConfigBaseDto config, Integer eventId) {
        // A null event list yields false. eventId must not be null.
        List<EventsDto> events = config.getSelectedEvents();
        return events != null && events.stream().anyMatch(event -> eventId.equals(event.getEventId()));
    }

    /**
     * Manual run path: it loads the configurations and builds a payload for the "servicenow"
     * extension from sample alert values. The result is discarded.
     */
    public static void main(String[] args) {
        ExtensionConfigurationLoader.initialize();
        Map<String, Object> alertMap = new HashMap<>();
        alertMap.put("severity", "Critical");
        alertMap.put("rule_name", "ext_rule_testing");
        alertMap.put("subject", "WebTier>DevServer26");
        alertMap.put("event_time", "01/12/2025 14:57:08");
        alertMap.put("conditions", "C1: Trigger when average value of metric A(System Stats Linux-CPU Utilization (%)) during last 5 minutes is above the threshold 1.0 check condition every one minute over rolling 5 minutes interval");
        alertMap.put("rule_msg", "new Alert rule for extension testing");
        alertMap.put("rule_desc", "new Alert rule for extension testing description");
        alertMap.put("exp", "C1");
        alertMap.put("event_time_range", "01/12/2025 14:57:08 to 01/13/2025 10:27:48");
        alertMap.put("status", "Continuous");
        alertMap.put("value", "Cpu Utilization(Pct):52.166");
        alertMap.put("source", "dorrerio");
        alertMap.put("instanceName", "dev309675");
        alertMap.put("sys_id", "sys_id");
        alertMap.put("encodedUserPass", "123456789");
        alertMap.put("webHookUrl", "webucbuianknoid");
        alertMap.put("routingKey", "22ncnaicnoi3nioncali");

        JsonNode extjson = ExtensionConfigurationLoader.jsonMap.get("servicenow");
        payloadBuilder(extjson, ExtensionConstants.ALERT_EVENT_ID, alertMap);

    }

}
