/*
 * Declares an empty public class with no fields or methods.
 */
package com.telvalia.webmeter.modules.main;

public class JinKaSyncNB {
}
