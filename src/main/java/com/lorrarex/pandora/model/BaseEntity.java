/*
 * Base type for parsed responses; isOk reports success unless a subclass overrides it.
 */
package com.lorrarex.pandora.model;

@SuppressWarnings("unused")
public class BaseEntity {
  public boolean isOk() {
    return true;
  }
}
