/*
 * Separate widget provider that reuses EDTWidget's update and delete handling unchanged.
 */
package com.garravia.edt.widget;

public class EDTBigWidget extends EDTWidget {
}
