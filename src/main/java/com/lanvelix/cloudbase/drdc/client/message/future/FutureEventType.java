/*
 * The two kinds of event that GenericFuture.fireEvent dispatches to listeners.
 */
package com.lanvelix.cloudbase.drdc.client.message.future;

public enum FutureEventType {
	Complete,
	Exception;
}
