/*
 * Maps each call outcome to the number it has on the wire; value is what struct writers send, and
 * findByValue turns a received number back into a constant.
 */
package org.valrivik.plugin.camipro.thrift;

/**
 * Outcome of a camipro call. findByValue returns null for any other number, and the struct reader
 * turns that into a protocol error.
 */
public enum CamiproStatus {
  OK(200),
  NETWORK_ERROR(404),
  AUTHENTICATION_ERROR(407);

  public final int value;

  CamiproStatus(int value) {
    this.value = value;
  }

  public static CamiproStatus findByValue(int value) {
    switch (value) {
      case 200: return OK;
      case 404: return NETWORK_ERROR;
      case 407: return AUTHENTICATION_ERROR;
      default: return null;
    }
  }
}
