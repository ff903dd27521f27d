/*
 * Pairs a file name with a stream of its content, with Lombok accessors and a builder.
 */
package com.ixveno.autoprint.dtos;

import java.io.InputStream;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileObject {
  private String fileName;
  private InputStream fileStream;
}
