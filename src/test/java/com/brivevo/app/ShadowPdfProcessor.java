/*
 * Parses a PDF's raw bytes with regular expressions so that PdfRenderer-based code under test gets
 * page counts and page sizes. create() records one width-and-height pair for each page object, in
 * file order. The getters read that list by index. Rendering and the page lifecycle calls do
 * nothing, so bitmaps stay as the caller made them.
 */
package com.brivevo.app;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the device's PDF engine (pdfium behind PdfRenderer), which Robolectric lacks: reads
 * the page objects and their MediaBox sizes of a plain PDF; pages render blank.
 */
@Implements(PdfProcessor.class)
public class ShadowPdfProcessor {
  /**
   * Width and height in PDF points, one entry per page object, in the order the objects appear in
   * the file.
   */
  private final List<int[]> pages = new ArrayList<>();

  @Implementation protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
    String text;
    // ISO-8859-1 maps each byte to exactly one char, so binary streams decode without error.
    try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) { text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1); }
    if (!text.startsWith("%PDF-")) throw new IOException("not a PDF");
    Matcher object = Pattern.compile("obj(.*?)endobj", Pattern.DOTALL).matcher(text);
    while (object.find()) {
      // The negative lookahead keeps /Type /Page but rejects /Pages and any longer name.
      if (!object.group(1).matches("(?s).*/Type\\s*/Page(?![s\\w]).*")) continue;
      Matcher box = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)").matcher(object.group(1));
      // Size is the box's upper-right corner minus its lower-left, truncated: [0 0 595.5 842]
      // gives 595 by 842. An object with no MediaBox of its own gets 612 by 792.
      pages.add(box.find() ? new int[] {(int) (Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1))),
          (int) (Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2)))} : new int[] {612, 792});
    }
  }
  @Implementation protected int getNumPages() { return pages.size(); }
  @Implementation protected int getPageWidth(int page) { return pages.get(page)[0]; }
  @Implementation protected int getPageHeight(int page) { return pages.get(page)[1]; }
  @Implementation protected void renderPage(int page, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean forPrinting) { }
  @Implementation protected void retainPage(int page) { }
  @Implementation protected void releasePage(int page) { }
  @Implementation protected void ensurePdfDestroyed() { }
}
