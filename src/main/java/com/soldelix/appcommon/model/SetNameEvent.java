/*
 * Has no fields, so an instance carries nothing beyond its type.
 */
package com.soldelix.appcommon.model;

public class SetNameEvent {

}
