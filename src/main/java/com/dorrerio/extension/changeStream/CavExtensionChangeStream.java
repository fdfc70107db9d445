/*
 * Turns MongoDB change events on the extension config collection into updates of
 * ExtensionConfigurationLoader's configListMap. handleChange chooses the action from the event's
 * operation type. Insert, update and replace events read the full document, pick a DTO class from
 * its extensionType through ExtensionFactory, and upsert that DTO. Delete events remove the entry
 * by the ID in the document key, and all other event types are only logged.
 */
package com.dorrerio.extension.changeStream;

import com.dorrerio.changestream.MongoDbChangeStream;
import com.dorrerio.changestream.constants.ChangeStreamEnum;
import com.dorrerio.changestream.constants.ChangeStreamOperationTypeEnum;
import com.dorrerio.extension.ExtensionConfigurationLoader;
import com.dorrerio.extension.client.dto.ExtensionConfigBaseDto;
import com.dorrerio.extension.enums.CavExtensionConfigOperationEnum;
import com.dorrerio.extension.enums.ExtensionTypeEnum;
import com.dorrerio.extension.factory.ExtensionFactory;
import com.dorrerio.extension.utils.ExtensionUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mongodb.client.model.changestream.ChangeStreamDocument;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.Document;
import org.bson.json.JsonWriterSettings;

public class CavExtensionChangeStream extends MongoDbChangeStream {
    private static final Logger logger = LogManager.getLogger(CavExtensionChangeStream.class);

    /**
     * Used with Document.toJson to turn each full document into a string that Jackson can parse.
     */
    private final JsonWriterSettings writerSettings = JsonWriterSettings.builder().build();

    public CavExtensionChangeStream(ChangeStreamEnum moduleName, String collectionName) {
        super(moduleName, collectionName);
    }

    @Override
    public void handleChange(ChangeStreamDocument<Document> event) {
        String eventType = event.getOperationType().getValue();
        logger.info("Change Event Type: {}, cavScheduleId: {}", eventType, event.getDocumentKey());

        logger.trace("Full Change Event: {}", event);

        // Replace and update are both sent as "update" and insert as "add"; updateConfigListMap
        // treats both of these as the same upsert.
        if (eventType.equals(ChangeStreamOperationTypeEnum.replace.toString()) ||  eventType.equals(ChangeStreamOperationTypeEnum.update.toString())) {
          try {
            performChangeStream(event, CavExtensionConfigOperationEnum.update.toString());
          } catch (JsonMappingException e) {
            logger.error("JSON mapping error while processing change stream event", e );
          } catch (JsonProcessingException e) {
            logger.error("JSON processing error while processing change stream event",e );
          }
        } else if (eventType.equals(ChangeStreamOperationTypeEnum.insert.toString())) {
          try {
            performChangeStream(event, CavExtensionConfigOperationEnum.add.toString());
          } catch (JsonMappingException e) {
            logger.error("JSON mapping error while processing change stream event" , e);
          } catch (JsonProcessingException e) {
            logger.error("JSON processing error while processing change stream event" , e);
          }
        } else if (eventType.equals(CavExtensionConfigOperationEnum.delete.toString())) {
          String configId = null;

          BsonValue idValue = event.getDocumentKey().get("_id");

          // The key may be a native ObjectId, taken as its hex string, or a document holding an
          // "$oid" string; any other form leaves configId null.
          if (idValue.isObjectId()) {
            configId = idValue.asObjectId().getValue().toHexString();
          } else if (idValue.isDocument()) {
            BsonDocument idDocument = idValue.asDocument();
            if (idDocument.containsKey("$oid")) {
              configId = idDocument.getString("$oid").getValue();
            }
          }
          logger.debug("CavExtensionConfig from change event: {}", configId);
          ExtensionConfigurationLoader.updateConfigListMap(null, CavExtensionConfigOperationEnum.delete.toString(), configId);
        }
      }

    /**
     * Parses the same JSON twice: once as a tree to read extensionType, then again into the DTO
     * class chosen for that type.
     */
    private void performChangeStream(ChangeStreamDocument<Document> event, String opType)
        throws JsonMappingException, JsonProcessingException {

      // Convert the full document to a JSON string using our writerSettings
      String data = event.getFullDocument().toJson(writerSettings);

      ObjectMapper objectMapper = new ObjectMapper();
      ObjectNode rootNode = (ObjectNode) objectMapper.readTree(data);

      String extensionType = rootNode.get("extensionType").asText();
      // valueOf needs an exact, case-sensitive constant name such as "pagerduty"; any other value
      // throws IllegalArgumentException, which handleChange does not catch.
      ExtensionTypeEnum extTypeEnum = ExtensionTypeEnum.valueOf(extensionType);

      Class<? extends ExtensionConfigBaseDto> messageClass = ExtensionFactory.getMessageClass(extTypeEnum);

      ExtensionConfigBaseDto configDto = ExtensionUtils.mapToClass(messageClass, data);

      // The map key comes from the DTO's own id field, not from the event's document key.
      ExtensionConfigurationLoader.updateConfigListMap(configDto, opType, configDto.getId());
    }
}
