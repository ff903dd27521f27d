/*
 * Receipt output formats, each paired with the file extension returned by getExtension.
 */
package com.ixveno.autoprint.models;

public enum ReceiptPrintType {
  PDF("pdf"),
  IMAGE("png");

  private final String extension;

  ReceiptPrintType(String extension) {
    this.extension = extension;
  }

  public String getExtension() {
    return extension;
  }
}
