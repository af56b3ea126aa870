/*
 * Declares an empty public class with no fields or methods.
 */
package com.baidu.vivosec.x5.device;

public class Placeholder {
}
