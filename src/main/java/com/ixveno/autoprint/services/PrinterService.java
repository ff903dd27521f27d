/*
 * Downloads an order's receipt file or label zip from the server, saves it under a local "temp"
 * folder and prints it on every local print service whose name matches the configured printer. The
 * two public print methods submit their work to a shared thread pool and return at once. The
 * caller-supplied map is locked while a file is fetched, so tasks for the same station reuse one
 * saved path instead of downloading again. The printFile method renders a file as a PDF or as an
 * image, depending on the receipt type preference. Two transactional methods change a printer
 * link's station or print modes.
 */
package com.ixveno.autoprint.services;

import com.ixveno.autoprint.common.IxveNoPreference;
import com.ixveno.autoprint.dtos.FileObject;
import com.ixveno.autoprint.dtos.RestRequest;
import com.ixveno.autoprint.dtos.RestResponse;
import com.ixveno.autoprint.models.PrintMode;
import com.ixveno.autoprint.models.Printer;
import com.ixveno.autoprint.models.ReceiptPrintType;
import com.ixveno.autoprint.models.Station;
import com.ixveno.autoprint.models.StorePrinterStation;
import com.ixveno.autoprint.repositories.StationRepository;
import com.ixveno.autoprint.repositories.StorePrinterStationRepository;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.print.PrintService;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PrinterService extends AbstractService {

  private static final Logger log = LoggerFactory.getLogger(PrinterService.class);

  /**
   * Cached pool with no upper bound: each matching print service gets its own task, and a thread
   * is created whenever no idle one is free.
   */
  ExecutorService printHandler = Executors.newCachedThreadPool();

  /**
   * Fixed printed width of an image receipt in Java2D page units (1/72 inch). It sets the drawn
   * width and, through the aspect ratio, the page height.
   */
  private static final float PDF_80MM_WIDTH = 209.76378f;

  @Autowired IxveNoPreference ixveNoPreference;

  @Autowired RestService restService;

  @Autowired
  private StationRepository stationRepository;

  @Autowired
  private StorePrinterStationRepository storePrinterStationRepository;

  /**
   * Print services are looked up again on each call, and the method returns before anything
   * prints. The caller must pass the same map instance across calls for reuse to work. Keys are
   * station ids, or 0 when the link has no station, and values are absolute paths of saved files.
   */
  public void printSingleOrderTicket(
      StorePrinterStation storePrinterStation, Map<Long, String> stationPdfMap, String orderUuid) {
    Printer printer = storePrinterStation.getStorePrinterStationKey().getPrinter();
    Long storeId = storePrinterStation.getStorePrinterStationKey().getStore().getId();
    Station station = storePrinterStation.getStation();
    String printerName = printer.getName();

    PrintService[] services = PrinterJob.lookupPrintServices();
    boolean found = false;

    for (PrintService service : services) {
      if (StringUtils.equals(printerName, service.getName())) {
        printHandler.execute(
            () -> {
              String filePath;

              // The lock is held for the whole download, so tasks for other stations that share
              // the map wait as well. Only the printing at the end runs in parallel.
              synchronized (stationPdfMap) {
                // Check if the PDF has already been downloaded and saved
                Long stationId;
                if (station == null) {
                  // Because the id is never null here, the request is still sent with
                  // "&stationId=0".
                  stationId = 0L; // Special ID for default PDF
                } else {
                  stationId = station.getStationId();
                }
                if (stationPdfMap.get(stationId) == null) {
                  FileObject pdf = downloadOrderPdf(storeId, orderUuid, stationId);
                  // A failed download returns a FileObject with no file name. The task then ends
                  // without touching the map, so a later call tries the download again.
                  if (!StringUtils.isNotBlank(pdf.getFileName())) {
                    log.error("Error downloading PDF for order: {}", orderUuid);
                    return;
                  }

                  Optional<String> fileInfo = saveFile(pdf);
                  if (!fileInfo.isPresent()) {
                    log.error(
                        "Error fetching saved file information, cannot proceed to printing for"
                            + " order : {}",
                            orderUuid);
                    return;
                  }

                  // Save the PDF in the map for subsequent reuse
                  stationPdfMap.put(stationId, fileInfo.get());
                  // The path is read inside the lock and printed outside it, so one slow printer
                  // does not block other tasks.
                  filePath = fileInfo.get();
                } else {
                  filePath = stationPdfMap.get(stationId);
                }
              }

              printFile(filePath, service, "Order Receipt");
            });
        // The loop is not left after a match, so when several services share the name, each one
        // gets a task and prints.
        found = true;
      }
    }

    if (!found) {
      log.error("No printer service found with name: {}", printerName);
      showErrorMessage(String.format("No printer service found with name: %s", printerName));
    }
  }

  /**
   * Returns names in lookup order, the same names printSingleOrderTicket and printMultipleLabels
   * compare against printer names.
   */
  public List<String> getAllPrinters() {
    return Arrays.asList(PrinterJob.lookupPrintServices()).stream()
        .map(ps -> ps.getName())
        .collect(Collectors.toList());
  }

  /**
   * Builds a new job bound to the given service on every call, with the copy count taken from
   * preferences. Label files taken from zips are also read according to the receipt type
   * preference. An unknown receipt type string makes valueOf throw, and the catch below reports it
   * as a printing error. Any value that reaches the default branch prints nothing.
   */
  private void printFile(String filePath, PrintService service, String jobName) {
    Path pdfFilePath = Paths.get(filePath);
    try {
      PrinterJob job = PrinterJob.getPrinterJob();
      job.setJobName(jobName);
      job.setPrintService(service);
      job.setCopies(ixveNoPreference.getNoOfPrint());
      switch (ReceiptPrintType.valueOf(ixveNoPreference.getReceiptType())) {
        case PDF:
          // The whole file is read into memory, and the document is closed only after print()
          // returns.
          try (PDDocument pdDocument =
              PDDocument.load(Files.readAllBytes(pdfFilePath))) {
            job.setPageable(new PDFPageable(pdDocument));
            job.print();
          }
          break;
        case IMAGE:
          // ImageIO.read returns null for an unreadable format, and the next line then throws.
          // That is reported through the catch below.
          BufferedImage image = ImageIO.read(pdfFilePath.toFile());

          // Calculate the scaling factor needed to achieve a width of 80mm
          double imageWidth = image.getWidth();
          double imageHeight = image.getHeight();
          double aspectRatio = imageWidth / imageHeight;
          double scaledImageWidth = PDF_80MM_WIDTH;
          // Worked example: a 576x1152 image has aspect 0.5, giving a page height of 209.76378 /
          // 0.5 ≈ 419.53.
          double scaledImageHeight = scaledImageWidth / aspectRatio;

          PageFormat pFormat = job.defaultPage();
          Paper paper = pFormat.getPaper();
          // The width stays as the default page width, and the height matches the scaled image so
          // the whole receipt fits on one page. Setting the imageable area at 0,0 removes the
          // margins.
          paper.setSize(pFormat.getWidth(), scaledImageHeight);

          paper.setImageableArea(0, 0, pFormat.getWidth(), scaledImageHeight);
          pFormat.setPaper(paper);

          // validatePage may adjust size or margins to what the printer supports, and the book
          // uses this adjusted format.
          PageFormat pf = job.validatePage(pFormat);

          Book book = new Book();
          book.append(
              (graphics, pageFormat, pageNum) -> {
                Graphics2D graphics2d = (Graphics2D) graphics;
                graphics2d.translate(
                    (int) pageFormat.getImageableX(), (int) pageFormat.getImageableY());
                // The book has a single page. The int casts truncate the size, for example 209.76
                // x 419.53 becomes 209 x 419.
                if (pageNum == 0) {
                  graphics2d.drawImage(
                      image, 0, 0, (int) scaledImageWidth, (int) scaledImageHeight, null);
                } else {
                  return Printable.NO_SUCH_PAGE;
                }
                return Printable.PAGE_EXISTS;
              },
              pf,
              1);

          job.setPageable(book);
          job.print();
          break;
        default:
          break;
      }
    } catch (Exception printerException) {
      // Any exception from loading, rendering or printing ends here, so callers never see printing
      // failures as exceptions.
      log.error("Error printing receipt.", printerException);
      showErrorMessage("Error printing receipt");
    }
  }

  /**
   * Same flow as printSingleOrderTicket, but it fetches a label zip, and each task extracts the
   * zip and prints every file inside it.
   */
  public void printMultipleLabels(
      StorePrinterStation storePrinterStation, Map<Long, String> stationLabelsZipMap, String orderUuid) {
    Printer printer = storePrinterStation.getStorePrinterStationKey().getPrinter();
    Long storeId = storePrinterStation.getStorePrinterStationKey().getStore().getId();
    Station station = storePrinterStation.getStation();
    String printerName = printer.getName();

    PrintService[] services = PrinterJob.lookupPrintServices();
    boolean found = false;

    for (PrintService service : services) {
      if (StringUtils.equals(printerName, service.getName())) {
        printHandler.execute(
            () -> {
              String zipFilePath;

              // Locked on the caller's map for the same reason as receipts: one download per
              // station per map, with the extraction and printing done after the lock is released.
              synchronized (stationLabelsZipMap) {
                // Check if the zip file has already been downloaded and saved
                Long stationId;
                if (station == null) {
                  stationId = 0L; // Special ID for default zip file
                } else {
                  stationId = station.getStationId();
                }
                if (stationLabelsZipMap.get(stationId) == null) {
                  FileObject zipFile = downloadOrderLabels(storeId, orderUuid, stationId);
                  if (!StringUtils.isNotBlank(zipFile.getFileName())) {
                    log.error("Error downloading labels for order: {}", orderUuid);
                    return;
                  }

                  Optional<String> fileInfo = saveZipFile(zipFile);
                  if (!fileInfo.isPresent()) {
                    log.error(
                        "Error fetching saved file information, cannot proceed to printing labels for"
                            + " order : {}",
                            orderUuid);
                    return;
                  }

                  // Save the zip file in the map for subsequent reuse
                  stationLabelsZipMap.put(stationId, fileInfo.get());
                  zipFilePath = fileInfo.get();
                } else {
                  zipFilePath = stationLabelsZipMap.get(stationId);
                }
              }

              // Extract and print labels from the zip file
              extractAndPrintLabels(zipFilePath, service, orderUuid);
            });
        found = true;
      }
    }

    if (!found) {
      log.error("No printer service found with name: {}", printerName);
      showErrorMessage(String.format("No printer service found with name: %s", printerName));
    }
  }

  /**
   * Extracts into a fresh temp/labels_<uuid> folder relative to the working directory, prints each
   * file as its own job named after the file, and deletes the folder in finally. The zip itself
   * stays in temp, and its path stays in the caller's map.
   */
  private void extractAndPrintLabels(String zipFilePath, PrintService service, String orderUuid) {
    Path tempFolder = Paths.get("temp");
    String extractFolderName = "labels_" + UUID.randomUUID().toString();
    Path extractPath = tempFolder.resolve(extractFolderName);
    
    try {
      // Create extraction directory if it doesn't exist
      if (!Files.exists(extractPath)) {
        Files.createDirectories(extractPath);
      }
      
      // Extract zip file
      try (FileInputStream fis = new FileInputStream(zipFilePath);
           ZipInputStream zis = new ZipInputStream(fis)) {
        
        byte[] buffer = new byte[1024];
        ZipEntry zipEntry = zis.getNextEntry();
        
        while (zipEntry != null) {
          // Replace path separators and reserved characters in the entry name
          String fileName = zipEntry.getName().replaceAll("[\\\\/:*?\"<>|]", "_");
          File newFile = new File(extractPath.toFile(), fileName);
          
          if (zipEntry.isDirectory()) {
            newFile.mkdirs();
          } else {
            // Create parent directories
            new File(newFile.getParent()).mkdirs();
            
            // Write file content
            try (FileOutputStream fos = new FileOutputStream(newFile)) {
              int len;
              // read returns -1 at the end of the current entry, so this copies just that entry.
              while ((len = zis.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
              }
            }
          }
          zipEntry = zis.getNextEntry();
        }
        zis.closeEntry();
      }
      
      // Print all extracted label files
      try (Stream<Path> labelPaths = Files.walk(extractPath)) {
        // Files print one after another in this thread, in walk order, and each print() returns
        // before cleanup starts. printFile catches its own exceptions, so one failing label does
        // not stop the rest.
        labelPaths
            .filter(Files::isRegularFile)
            .forEach(labelPath -> {
              try {
                String fileName = labelPath.getFileName().toString();
                printFile(labelPath.toString(), service, fileName);
              } catch (Exception e) {
                log.error("Error printing label file: {}", labelPath.getFileName(), e);
              }
            });
      }
      
    } catch (IOException e) {
      log.error("Error extracting and printing labels for order: {}", orderUuid, e);
      showErrorMessage("Error extracting and printing labels");
    } finally {
      // Clean up extracted files and directory
      try {
        // Reverse ordering puts deeper paths before their parents, so files are removed before
        // their folders. Failed deletes are ignored.
        if (Files.exists(extractPath)) {
          try (Stream<Path> extractedPaths = Files.walk(extractPath)) {
            extractedPaths
                .sorted(Comparator.reverseOrder())
                .map(Path::toFile)
                .forEach(File::delete);
          }
        }
      } catch (IOException e) {
        log.error("Error cleaning up extraction directory", e);
      }
    }
  }

  /**
   * Example: store 5, order "abc", IMAGE type and station 3 give
   * "/api/v1/stores/5/orders/abc/labels?toImage=true&stationId=3". The "{}" body is not sent
   * because callInternal attaches no body to GET requests. sanitize(false) makes the raw bytes
   * come back.
   */
  private FileObject downloadOrderLabels(Long storeId, String uuid, Long stationId) {
    String url =
        StringUtils.join(
            new String[] {
              "/api/v1/stores/",
              storeId.toString(),
              "/orders/",
              uuid,
              "/labels",
              ixveNoPreference
                      .getReceiptType()
                      .equalsIgnoreCase(ReceiptPrintType.IMAGE.toString())
                  ? "?toImage=true"
                  : "?toImage=false",
              (stationId != null ? "&stationId=" + stationId : "")
            });

    RestResponse restResponse =
        restService.call(
            RestRequest.builder()
                .action("fetch_order_labels")
                .uri(url)
                .method("GET")
                .body("{}")
                .mediaType("application/json")
                .authRequired(true)
                .sanitize(false)
                .build());

    // The fixed name is what callers check to tell success from the empty FileObject returned on
    // failure.
    if (restResponse.getIsSuccessful()) {
      return FileObject.builder()
              .fileName("order_labels.zip")
              .fileStream(new ByteArrayInputStream(restResponse.getResponseBytes()))
              .build();
    }
    return FileObject.builder().build();
  }

  /**
   * Builds the same URL form as downloadOrderLabels, but for "/invoice". On success, the file
   * name's extension comes from the receipt type.
   */
  private FileObject downloadOrderPdf(Long storeId, String uuid, Long stationId) {
    String url =
        StringUtils.join(
            new String[] {
              "/api/v1/stores/",
              storeId.toString(),
              "/orders/",
              uuid,
              "/invoice",
              ixveNoPreference
                      .getReceiptType()
                      .equalsIgnoreCase(ReceiptPrintType.IMAGE.toString())
                  ? "?toImage=true"
                  : "?toImage=false",
              (stationId != null ? "&stationId=" + stationId : "")
            });

    RestResponse restResponse =
        restService.call(
            RestRequest.builder()
                .action("fetch_order_pdf")
                .uri(url)
                .method("GET")
                .body("{}")
                .mediaType("application/json")
                .authRequired(true)
                .sanitize(false)
                .build());

    if (restResponse.getIsSuccessful()) {
      return FileObject.builder()
              .fileName("order." + ReceiptPrintType.valueOf(ixveNoPreference.getReceiptType()).getExtension())
              .fileStream(new ByteArrayInputStream(restResponse.getResponseBytes()))
              .build();
    }
    return FileObject.builder().build();
  }

  private Optional<String> saveFile(FileObject fileObject) {
    // The saved file's extension follows the receipt type preference, the same preference
    // printFile uses to choose how to render the file.
    String extension = ReceiptPrintType.valueOf(ixveNoPreference.getReceiptType()).getExtension();
    return saveFileWithExtension(fileObject, extension, "order receipt");
  }

  private Optional<String> saveZipFile(FileObject fileObject) {
    return saveFileWithExtension(fileObject, "zip", "order labels zip file");
  }

  /**
   * Writes the stream to temp/<random uuid>.<extension> and returns the absolute path. The random
   * name gives each saved file its own name, even when saves run at the same time. On an
   * IOException it logs and returns empty, which callers treat as a reason to skip printing.
   */
  private Optional<String> saveFileWithExtension(FileObject fileObject, String extension, String fileDescription) {
    Path tempFolder = Paths.get("temp");
    String fileName = UUID.randomUUID().toString() + "." + extension;
    try {
      // Check if the temporary directory exists
      if (!Files.exists(tempFolder)) {
        // Create the temporary directory if it doesn't exist
        Files.createDirectories(tempFolder);
      }

      File file = tempFolder.resolve(fileName).toFile();

      try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
          BufferedInputStream inputStream = new BufferedInputStream(fileObject.getFileStream());) {

        byte[] buffer = new byte[1024];
        int bytesRead = 0;
        while ((bytesRead = inputStream.read(buffer)) > 0) {
          outputStream.write(buffer, 0, bytesRead);
        }
      }

      return Optional.of(file.getAbsolutePath());
    } catch (IOException ioException) {
      log.error("Error saving the {}.", fileDescription, ioException);
    }

    return Optional.empty();
  }

  /**
   * Does nothing when no link exists for the store and printer name. A name that matches no
   * station of the store also leaves the link unchanged. A null name clears the station on the
   * loaded link, and that branch makes no save call.
   */
  @Transactional
  public void updateStation(Long storeId, String printerName, String stationName) {
    storePrinterStationRepository.findByStorePrinterStationKey_Store_IdAndStorePrinterStationKey_Printer_Name(storeId,
        printerName).ifPresent(storePrinterStation -> {
          Optional.ofNullable(stationName).ifPresentOrElse(
              name -> {
                stationRepository.findByStore_IdAndName(storeId, name).ifPresent(station -> {
                  storePrinterStation.setStation(station);
                  storePrinterStationRepository.save(storePrinterStation);
                });
              },
              () -> {
                storePrinterStation.setStation(null);
              });
        });
  }

  /**
   * ensureDefaultPrintMode is called after the new set is assigned, so it works on the modes the
   * caller passed in before they are saved.
   */
  @Transactional
  public void updatePrintModes(Long storeId, String printerName, Set<PrintMode> printModes) {
    storePrinterStationRepository.findByStorePrinterStationKey_Store_IdAndStorePrinterStationKey_Printer_Name(storeId, printerName)
        .ifPresent(storePrinterStation -> {
          storePrinterStation.setPrintModes(printModes);
          storePrinterStation.ensureDefaultPrintMode();
          storePrinterStationRepository.save(storePrinterStation);
        });
  }
}
