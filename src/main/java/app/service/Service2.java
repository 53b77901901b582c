/*
 * Marker interface with no methods; ServiceManager registers and returns only its subtypes.
 */
package app.service;

public interface Service2 {
}
