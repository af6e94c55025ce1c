/*
 * Runs JDBC work on a Connection asynchronously, optionally inside a transaction, and reports
 * connection state.
 */
package com.obtalor.api.service;

import java.sql.Connection;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

public interface DatabaseService {
    <T> CompletableFuture<T> executeAsync(Function<Connection, T> action);
    <T> CompletableFuture<T> transactionAsync(Function<Connection, T> action);
    boolean isConnected();
}
