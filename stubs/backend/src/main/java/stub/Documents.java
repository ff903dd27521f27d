// Stand-in for the order server: draws receipts and labels as 80 mm PDF pages (PDFBox) or PNG
// images, and packs labels into a ZIP.
package stub;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

final class Documents {

    private static final float PAGE_WIDTH = 226f;
    private static final float LINE = 18f;

    private Documents() {
    }

    static byte[] render(List<String> lines, boolean png) throws IOException {
        return png ? png(lines) : pdf(lines);
    }

    static byte[] zip(List<List<String>> labels, boolean png) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < labels.size(); i++) {
                zip.putNextEntry(new ZipEntry("label_" + (i + 1) + (png ? ".png" : ".pdf")));
                zip.write(render(labels.get(i), png));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static byte[] pdf(List<String> lines) throws IOException {
        float height = 40 + LINE * lines.size();
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(PAGE_WIDTH, height));
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 11);
                content.newLineAtOffset(12, height - 24);
                for (String line : lines) {
                    content.showText(line);
                    content.newLineAtOffset(0, -LINE);
                }
                content.endText();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    private static byte[] png(List<String> lines) throws IOException {
        BufferedImage image = new BufferedImage(384, 50 + 28 * lines.size(), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(Color.BLACK);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 20));
        for (int i = 0; i < lines.size(); i++) {
            graphics.drawString(lines.get(i), 16, 36 + 28 * i);
        }
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
