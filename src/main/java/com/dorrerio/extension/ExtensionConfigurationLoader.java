/*
 * Keeps two process-wide static caches: configListMap, which holds extension config DTOs keyed by
 * their ID, and jsonMap, which holds JSON mapping documents keyed by their extensionType. The
 * static initialize() method fills configListMap from ExtensionUtils.getAllConfig(). It then walks
 * the mapping directory tree to fill jsonMap and starts a change stream whose events call
 * updateConfigListMap to keep configListMap current. As a servlet listener the class only logs on
 * startup and clears both maps on shutdown, so the loading depends on initialize() being called
 * separately.
 */
package com.dorrerio.extension;

import com.dorrerio.changestream.constants.ChangeStreamEnum;
import com.dorrerio.extension.changeStream.CavExtensionChangeStream;
import com.dorrerio.extension.client.dto.ExtensionConfigBaseDto;
import com.dorrerio.extension.constant.ExtensionConfigCollection;
import com.dorrerio.extension.enums.CavExtensionConfigOperationEnum;
import com.dorrerio.extension.utils.ExtensionUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@WebListener
public class ExtensionConfigurationLoader implements ServletContextListener {

    
	/**
	 * The synchronized wrapper makes single put/get/clear calls thread-safe, but iterating over it
	 * still needs a lock on the map itself.
	 */
	public static final Map<String, JsonNode> jsonMap = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Not final because initialize() replaces it with a freshly built map, so code that keeps an
	 * old reference will not see later change-stream updates.
	 */
	public static ConcurrentHashMap<String, ExtensionConfigBaseDto> configListMap = new ConcurrentHashMap<>();
	
  /**
   * Shared by every processJsonFile call to turn file text into a JsonNode tree.
   */
  private static final ObjectMapper objectMapper = new ObjectMapper();
  private static final Logger logger = LogManager.getLogger(ExtensionConfigurationLoader.class);
    
    @Override
    public void contextInitialized(ServletContextEvent sce) {
      // Only logs, so nothing is loaded until initialize() is called.
      logger.trace("ServletContext initialized.");
    }

    /**
     * Keeps only ExtensionConfigBaseDto elements, keyed by getId, and keeps the first on a clash:
     * [A(id=1), "x", B(id=1)] gives {1: A}. Building a ConcurrentHashMap lets the result be
     * assigned straight to configListMap.
     */
    private static ConcurrentHashMap<String, ExtensionConfigBaseDto> loadConfigListMap(List<?> list) {
        logger.trace("Received config list: {}", list);
        
        ConcurrentHashMap<String, ExtensionConfigBaseDto> map = list.stream()
            .filter(obj -> {
              boolean isValid = obj instanceof ExtensionConfigBaseDto;
              if (!isValid) {
                logger.trace("Skipping object (not of type ExtensionConfigBaseDto): {}", obj);
              }
              return isValid;
            })
            .map(obj -> (ExtensionConfigBaseDto) obj)
            .collect(Collectors.toMap(
                ExtensionConfigBaseDto::getId,
                obj -> obj,
                (existing, replacement) -> {
                  logger.trace("Duplicate ID found during mapping, keeping existing: {}", existing.getId());
                  return existing;
                },
                ConcurrentHashMap::new
                ));
        
        logger.debug("Successfully mapped configuration list. Total entries: {}", map.size());
        return map;
    }
	    
	
/**
 * Any opType other than the delete constant's string is an upsert, so add and update act the same;
 * on delete, configDto is ignored and only id is used.
 */
public static void updateConfigListMap(ExtensionConfigBaseDto configDto, String opType, String id) {
    logger.trace("updateConfigListMap called with opType={}, id={}, configDto={}", opType, id, configDto);

    if (opType.equals(CavExtensionConfigOperationEnum.delete.toString())) {
      logger.debug("Deleting config with ID: {}", id);
        configListMap.remove(id);
    } else {
      logger.debug("Adding/Updating config with ID: {}", id);
      configListMap.put(id, configDto);
    }
}
   
    public static void loadJsonFiles() {
        // Construct the path dynamically
      StringBuilder pathBuilder = new StringBuilder();
      // Resolves to <workPath>/webapps/netstorm/config/cavExtensionsMapping.
      pathBuilder.append(ExtensionUtils.getWorkPath())
                .append("/")
                .append("webapps")
                .append("/")
                .append("netstorm")
                .append("/")
                .append("config")
                .append("/")
                .append("cavExtensionsMapping");
        String folderPath = pathBuilder.toString();
        logger.trace("Constructed base path for loading JSON files: {}", folderPath);

        File directory = new File(folderPath);
        // A missing path or a plain file leaves jsonMap as it was and only logs an error.
        if (!directory.exists() || !directory.isDirectory()) {
            logger.error("Invalid directory path for loading JSON files: {}", folderPath);
            return;
        }
        logger.info("Processing JSON files in directory: {}", folderPath);
        // Process files recursively starting from the base directory
        processDirectory(directory);
        
    }

    /**
     * Recursively process files and directories.
     *
     * @param dir the directory to process
     */
    private static void processDirectory(File dir) {
      logger.trace("Processing directory: {}", dir.getAbsolutePath());
      // listFiles returns null when the directory cannot be read.
      File[] files = dir.listFiles();
      if (files == null) {
        logger.error("Directory is empty or inaccessible: {}", dir.getAbsolutePath());
        return;
      }
      for (File file : files) {
        // Each entry gets its own try, so a failure in one file does not stop its siblings from
        // loading.
        try {
            // Log the file being processed
          logger.trace("Processing file: {}", file.getAbsolutePath());
          // If it's a folder, process recursively
          if (file.isDirectory() && file.getName().endsWith("_mapping")) {
            // Only subdirectories whose names end in "_mapping" are descended into; any other
            // entry is read only if its name ends in ".json".
            logger.info("Found subdirectory for further processing: {}", file.getAbsolutePath());
            processDirectory(file);
          } 
          // If it's a JSON file, read its contents
          else if (file.getName().endsWith(".json")) {
            processJsonFile(file);
          } else {
            logger.trace("Skipping unsupported file: {}", file.getName());
          }
        } catch (Exception e) {
          logger.error("Exception occurred while processing file: {}", file.getAbsolutePath(), e);
        }
      }
    }

    /**
     * Read and process a JSON file.
     *
     * @param jsonFile the JSON file to process
     */
    private static void processJsonFile(File jsonFile) {
        logger.debug("Reading JSON file: {}", jsonFile.getAbsolutePath());
        try (BufferedReader reader = new BufferedReader(new FileReader(jsonFile))) {
            StringBuilder jsonContent = new StringBuilder();
            String line;
            // Read the file content
            while ((line = reader.readLine()) != null) {
                // Lines are joined without their line breaks, which is harmless for JSON because
                // breaks outside strings are only whitespace.
                jsonContent.append(line);
            }
            // Parse the JSON content using Jackson
            JsonNode jsonNode = objectMapper.readTree(jsonContent.toString());
            JsonNode extensionTypeNode = jsonNode.get("extensionType");
            if (extensionTypeNode != null) {
                // asText turns a non-text value into its text form, so a number 5 becomes the key
                // "5".
                String extensionType = extensionTypeNode.asText();
                // A later file with the same extensionType overwrites an earlier one, and
                // listFiles gives no ordering guarantee, so which file wins is not fixed.
                jsonMap.put(extensionType, jsonNode);
                logger.info("Loaded extension config for type '{}' from file: {}", extensionType, jsonFile.getName());
            } else {
                logger.error("Skipping JSON file '{}' as it lacks 'extensionType' key.", jsonFile.getName());
            }
        } catch (IOException e) {
            logger.error("Failed to read or parse JSON file: {}", jsonFile.getAbsolutePath(), e);
        }
    }

   @Override
    public void contextDestroyed(ServletContextEvent sce) {
      logger.info("Shutting down ExtensionConfigurationLoader. Clearing loaded configurations...");
        // Clears both static maps because they outlive the servlet context; the change stream is
        // not stopped here.
        jsonMap.clear();
        configListMap.clear();
        logger.debug("All configurations cleared successfully.");
    }

    public static void initialize() {
        logger.info("Initializing ExtensionConfigurationLoader...");
        try {
            // Step 1: Load configList from data store/utility
            List<Object> configList = ExtensionUtils.getAllConfig();
            // Replaces the field with a new map rather than filling the old one.
            configListMap = loadConfigListMap(configList);
            logger.debug("configListMap loaded with {} entries.", configListMap.size());
            
            // Step 2: Load JSON files from the specified directory
            logger.trace("Loading JSON files for extension mapping.");
            loadJsonFiles();
            logger.debug("jsonMap loaded with {} entries.", jsonMap.size());
            
            // Step 3: Start MongoDB change stream
            logger.trace("Starting MongoDB change stream listener.");
            // The stream's events reach configListMap through updateConfigListMap, so the map must
            // already be loaded before this starts.
            CavExtensionChangeStream extensionChangeStream = new CavExtensionChangeStream(ChangeStreamEnum.CAVEXTENSION, ExtensionConfigCollection.Cav_Extension_Config_Collection);
            extensionChangeStream.start();
            logger.info("Change stream started successfully.");

        } catch (Exception e) {
          // A failure at any step skips the later ones: if getAllConfig throws, jsonMap stays
          // empty and no change stream starts.
          logger.error("Exception during initialization of ExtensionConfigurationLoader", e);
        }
    }
}
