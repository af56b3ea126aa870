/*
 * Gives callers the device's model, brand and manufacturer strings through one interface.
 */
package com.baidu.sec.api;

public interface BuildInfoProvider {
   String getModel();

   String getBrand();

   String getManufacturer();
}
