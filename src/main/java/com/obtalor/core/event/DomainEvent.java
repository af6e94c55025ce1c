package com.obtalor.core.event;

import java.time.Instant;

import lombok.Getter;

/**
 * Base of every stored event: the aggregate it belongs to, its type, its version and the moment it
 * was made.
 */
@Getter
public abstract class DomainEvent {
    private final String aggregateType;
    private final String aggregateId;
    private final String eventType;
    private final int version;
    private final Instant timestamp;

    protected DomainEvent(String aggregateType, String aggregateId, String eventType, int version) {
        this.aggregateType = aggregateType;
        this.aggregateId = aggregateId;
        this.eventType = eventType;
        this.version = version;
        this.timestamp = Instant.now();
    }
}
