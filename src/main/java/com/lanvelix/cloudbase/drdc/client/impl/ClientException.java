package com.lanvelix.cloudbase.drdc.client.impl;

/**
 * Checked failure of a client call; the base of the client's more specific exceptions.
 */
public class ClientException extends Exception
{
    /**
     * Tests catch this type to cover its subclasses too.
     */
    public ClientException(String message)
    {
        super(message);
    }

    public ClientException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
