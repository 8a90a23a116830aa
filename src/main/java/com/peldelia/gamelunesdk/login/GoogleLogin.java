/*
 * Empty class in the login package, with no fields or methods.
 */
package com.peldelia.gamelunesdk.login;

public class GoogleLogin {
}
