/*
 * Holds a shared type code constant used by the proxy model.
 */
package app.proxy.model;

import app.proxy.types.TypeCode;

public abstract class Constants {

    public static final TypeCode NULL_TYPE = new TypeCode(26, "NULL");
}
