/*
 * States of a GenericFuture; addListener queues listeners only while Pending or Running.
 */
package com.lanvelix.cloudbase.drdc.client.message.future;

public enum FutureStatus {

    Pending,

    Running,

    Canceled,
    Error,
    Timeout,

    Success;
}
