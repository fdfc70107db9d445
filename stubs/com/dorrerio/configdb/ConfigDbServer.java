package com.dorrerio.configdb;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stand-in for the config database: an in-memory MongoDB-protocol server (mongo-java-server) with
 * its oplog on, so change streams work. Its data lives as long as the process.
 * Start: java -cp ... com.dorrerio.configdb.ConfigDbServer [port, default 27017]
 */
public class ConfigDbServer {

  public static MongoServer start(String host, int port) {
    MongoServer server = new MongoServer(new MemoryBackend());
    server.enableOplog();
    server.bind(host, port);
    return server;
  }

  public static void main(String[] args) throws InterruptedException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
    MongoServer server = start("127.0.0.1", port);
    System.out.println("Config database stand-in listening on " + server.getConnectionString());
    Thread.currentThread().join();
  }
}
