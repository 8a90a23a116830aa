/*
 * Declares an empty class with no fields or methods.
 */
package com.peldelia.gamelunesdk.util;

public class FilePath {
}
