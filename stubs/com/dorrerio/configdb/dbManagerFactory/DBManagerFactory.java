package com.dorrerio.configdb.dbManagerFactory;

import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.stubs.Setting;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

/**
 * Stand-in for the config-database library's factory: one instance per database, all sharing one
 * MongoDB client on CONFIG_DB_URI (default mongodb://localhost:27017). The database without a name
 * is the one CONFIG_DB_NAME names (default configdb).
 */
public class DBManagerFactory {

  private static MongoClient mongoClient;

  private final MongoDatabase database;

  private DBManagerFactory(String dbName) {
    this.database = client().getDatabase(dbName);
  }

  public static DBManagerFactory getDBManagerInstance() {
    return getDBManagerInstance(Setting.get("CONFIG_DB_NAME", "configdb"));
  }

  public static DBManagerFactory getDBManagerInstance(String dbName) {
    return new DBManagerFactory(dbName);
  }

  public CrudRepository getRepository() {
    return new CrudRepository(client(), database.getName());
  }

  /**
   * The database of this instance, for the change-stream stand-in.
   */
  public MongoDatabase getDatabase() {
    return database;
  }

  private static synchronized MongoClient client() {
    if (mongoClient == null) {
      mongoClient = MongoClients.create(Setting.get("CONFIG_DB_URI", "mongodb://localhost:27017"));
    }
    return mongoClient;
  }
}
