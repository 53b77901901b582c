/*
 * Declares a type with no fields or methods, so its instances carry no data.
 */
package com.soldelix.bizteacher.model;

public class SchoolCommonInfoItem {
}
