/*
 * The callback a GenericFuture invokes with a success value or a ClientException.
 */
package com.lanvelix.cloudbase.drdc.client.message.future;

import com.lanvelix.cloudbase.drdc.client.impl.ClientException;

public interface FutureListener {

	void complete(Object obj);

	void exception(ClientException clientException);
}
