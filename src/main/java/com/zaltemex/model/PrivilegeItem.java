/*
 * Empty type with no fields or methods, so an instance carries no data.
 */
package com.zaltemex.model;

public class PrivilegeItem {
}
