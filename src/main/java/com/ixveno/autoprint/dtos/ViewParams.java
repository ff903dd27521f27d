/*
 * Locations of a view's FXML, its stylesheet and its background image. StageReadyEvent carries
 * these as its source.
 */
package com.ixveno.autoprint.dtos;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ViewParams {
  private String fxmlPath;
  private String cssPath;
  private String backgroundImage;
}
