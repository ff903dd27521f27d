/*
 * Print modes for a store printer station; SINGLE_ORDER_TICKET is the default.
 */
package com.ixveno.autoprint.models;

public enum PrintMode {
  SINGLE_ORDER_TICKET,
  MULTIPLE_LABELS_PER_ITEM
}
