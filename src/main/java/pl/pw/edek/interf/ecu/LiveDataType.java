/*
 * Kinds of value a live data item can hold.
 */
package pl.pw.edek.interf.ecu;

public enum LiveDataType
{
    NUMBER,
    BOOLEAN,
    STRING;
}
