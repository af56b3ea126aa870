/*
 * Declares an empty final class with no fields or methods.
 */
package com.baidu.vivosec.x5.dns2;

public final class Placeholder {}
