/*
 * A serializable pair of a result type and a message.
 */
package de.bramezo.validation;

import java.io.Serializable;

public class ValidationResult implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Ordered from the most to the least important: a lower ordinal ranks higher.
     */
    public enum ValidationResultType
    {
        /**
         * For example ERROR, ordinal 1, outranks WARNING, ordinal 2.
         */
        FATAL, ERROR, WARNING, INFO, OK
    }

    /**
     * A new result is OK, the lowest rank, until a type is set.
     */
    private ValidationResultType type = ValidationResultType.OK;

    /**
     * null until setMessage is called.
     */
    private String message;

    public ValidationResultType getType()
    {
        return type;
    }

    public void setType(ValidationResultType type)
    {
        this.type = type;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }
}
