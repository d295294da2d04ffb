/*
 * Forwards bill printing and permission results unchanged to PrinterHub.
 */
package com.veltavex.billing;

public final class BluetoothBill {
  private BluetoothBill() {}

  public static void print(MainActivity activity, String text) {
    PrinterHub.print(activity, text);
  }

  public static void onPermission(MainActivity activity, int requestCode, int[] results) {
    PrinterHub.onPermission(activity, requestCode, results);
  }
}
