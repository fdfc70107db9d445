package com.dorrerio.configdb.crudFactory;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Stand-in for the config-database library's repository, over mongodb-driver-sync. Documents and
 * filters travel as JSON text; reads give each document as relaxed extended JSON, so _id is
 * {"$oid": ...}. The last argument of each call names the database, and null means this
 * repository's own. A failing database gives {"status": false, "message": ...}, as the only
 * element of a read.
 */
public class CrudRepository {

  private static final Logger log = LogManager.getLogger(CrudRepository.class);

  private final MongoClient client;
  private final String dbName;

  public CrudRepository(MongoClient client, String dbName) {
    this.client = client;
    this.dbName = dbName;
  }

  public JSONArray find(String collectionName, String dbName) {
    return findByFilter(collectionName, "{}", dbName);
  }

  public JSONArray findByFilter(String collectionName, String filter, String dbName) {
    JSONArray documents = new JSONArray();
    try {
      JSONParser parser = new JSONParser();
      for (Document doc : collection(collectionName, dbName).find(Document.parse(filter))) {
        documents.add(parser.parse(doc.toJson()));
      }
    } catch (Exception e) {
      documents.clear();
      documents.add(failure(e));
    }
    return documents;
  }

  public JSONObject insert(String collectionName, String document, String dbName) {
    return write(() -> {
      Document doc = Document.parse(document);
      collection(collectionName, dbName).insertOne(doc);
      JSONObject result = success();
      result.put("id", doc.getObjectId("_id").toHexString());
      return result;
    });
  }

  /**
   * Replaces the whole document whose _id is the ObjectId with that hex text.
   */
  public JSONObject update(String collectionName, String id, String document, String dbName) {
    return write(() -> {
      UpdateResult updated = collection(collectionName, dbName).replaceOne(Filters.eq("_id", new ObjectId(id)), Document.parse(document));
      JSONObject result = success();
      result.put("matched", updated.getMatchedCount());
      result.put("modified", updated.getModifiedCount());
      return result;
    });
  }

  public JSONObject deleteAll(String collectionName, List<String> ids, String dbName) {
    return write(() -> {
      List<ObjectId> objectIds = ids.stream().map(ObjectId::new).collect(Collectors.toList());
      DeleteResult deleted = collection(collectionName, dbName).deleteMany(Filters.in("_id", objectIds));
      JSONObject result = success();
      result.put("deleted", deleted.getDeletedCount());
      return result;
    });
  }

  private JSONObject write(Supplier<JSONObject> operation) {
    try {
      return operation.get();
    } catch (RuntimeException e) {
      return failure(e);
    }
  }

  private MongoCollection<Document> collection(String collectionName, String dbName) {
    return client.getDatabase(dbName != null ? dbName : this.dbName).getCollection(collectionName);
  }

  private static JSONObject success() {
    JSONObject result = new JSONObject();
    result.put("status", true);
    return result;
  }

  private static JSONObject failure(Exception e) {
    log.error("Config database call failed", e);
    JSONObject result = new JSONObject();
    result.put("status", false);
    result.put("message", e.getMessage());
    return result;
  }
}
