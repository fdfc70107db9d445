package com.dorrerio.changestream;

import com.dorrerio.changestream.constants.ChangeStreamEnum;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.mongodb.client.MongoChangeStreamCursor;
import com.mongodb.client.model.changestream.ChangeStreamDocument;
import com.mongodb.client.model.changestream.FullDocument;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;

/**
 * Stand-in for the change-stream library: watches one collection of the config database
 * (CONFIG_DB_NAME) with the full document looked up on updates, and hands each event to
 * handleChange on a daemon thread.
 */
public abstract class MongoDbChangeStream {

  private static final Logger logger = LogManager.getLogger(MongoDbChangeStream.class);

  private static final long POLL_MILLIS = 100;

  private final ChangeStreamEnum moduleName;
  private final String collectionName;

  protected MongoDbChangeStream(ChangeStreamEnum moduleName, String collectionName) {
    this.moduleName = moduleName;
    this.collectionName = collectionName;
  }

  public abstract void handleChange(ChangeStreamDocument<Document> event);

  /**
   * Returns once the stream is open, so every write made after it is seen. An exception from one
   * event is logged and the watch goes on; the watch ends when the stream itself fails.
   */
  public void start() {
    MongoChangeStreamCursor<ChangeStreamDocument<Document>> cursor = DBManagerFactory.getDBManagerInstance().getDatabase()
        .getCollection(collectionName).watch().fullDocument(FullDocument.UPDATE_LOOKUP).cursor();
    Thread watcher = new Thread(() -> {
      while (true) {
        ChangeStreamDocument<Document> event;
        try {
          // The stand-in server answers a getMore at once, so an empty batch waits here instead
          event = cursor.tryNext();
          if (event == null) {
            Thread.sleep(POLL_MILLIS);
            continue;
          }
        } catch (RuntimeException | InterruptedException e) {
          logger.error("Change stream of {} ended", collectionName, e);
          return;
        }
        try {
          handleChange(event);
        } catch (RuntimeException e) {
          logger.error("Change event of {} failed: {}", collectionName, event, e);
        }
      }
    }, moduleName + "-change-stream");
    watcher.setDaemon(true);
    watcher.start();
  }
}
