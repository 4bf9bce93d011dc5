/*
 * Declares an empty listener type for data events; it has no methods.
 */
package com.garravia.edt.data;

public interface DataListener {
}
