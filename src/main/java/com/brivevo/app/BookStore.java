/*
 * Keeps downloaded books as id.pdf files under files/books, alongside an index.json array of book
 * entries. Every read goes through all, which loads the array and drops entries whose id is
 * invalid or whose file is gone. Every change rebuilds the array and saves it through write. The
 * methods are synchronized on the class, so one thread's read-modify-write is never interleaved
 * with another's.
 */
package com.brivevo.app;

/** Downloaded-PDF index. Files live in app-private storage (`books/`), with a
 *  small JSON index (book entry + saved time + reading position). */
final class BookStore {
  private BookStore() { }

  static java.io.File dir(android.content.Context c) {
    java.io.File d = new java.io.File(c.getFilesDir(), "books");
    if (!d.exists()) d.mkdirs();
    return d;
  }
  private static java.io.File index(android.content.Context c) {
    return new java.io.File(dir(c), "index.json"); }

  /**
   * Accepts only https URLs whose host is the listed domain or a subdomain of it; unparsable or
   * hostless values give false.
   */
  static boolean trusted(String value) {
    try {
      android.net.Uri uri = android.net.Uri.parse(value);
      String host = uri.getHost();
      return "https".equals(uri.getScheme()) && host != null
          && (host.equals("islamhouse.com") || host.endsWith(".islamhouse.com"));
    } catch (Exception ignored) { return false; }
  }
  /**
   * Accepts 1 to 14 ASCII digits, e.g. "12345" passes while "12a" and "" fail; file names built
   * from the id therefore contain no path separators.
   */
  static boolean validId(String value) { return value != null && value.matches("[0-9]{1,14}"); }
  static java.io.File file(android.content.Context c, String bookId) {
    return new java.io.File(dir(c), bookId + ".pdf"); }

  static synchronized org.json.JSONArray all(android.content.Context c) {
    try { java.io.File f = index(c); if (!f.exists()) return new org.json.JSONArray();
      // The whole file is read into an array sized by its length, and the loop handles short
      // reads.
      byte[] b = new byte[(int) f.length()]; try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
        int at = 0, n; while (at < b.length && (n = in.read(b, at, b.length - at)) >= 0) at += n; }
      org.json.JSONArray raw = new org.json.JSONArray(new String(b, java.nio.charset.StandardCharsets.UTF_8));
      // Keep only entries with a valid id whose file still exists.
      org.json.JSONArray out = new org.json.JSONArray();
      for (int i = 0; i < raw.length(); i++) {
        org.json.JSONObject item = raw.optJSONObject(i);
        if (item != null && validId(item.optString("id"))
            && file(c, item.optString("id")).exists()) out.put(item);
      }
      return out;
    } catch (Exception e) { return new org.json.JSONArray(); }
  }

  /**
   * Writes index.tmp and then renames it over index.json, so the index is replaced only after the
   * whole text is written; a failed write leaves the old index.
   */
  private static synchronized void write(android.content.Context c, org.json.JSONArray all) {
    java.io.File tmp = new java.io.File(dir(c), "index.tmp");
    try (java.io.FileOutputStream out = new java.io.FileOutputStream(tmp)) {
      out.write(all.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)); }
    catch (Exception ignored) { return; }
    tmp.renameTo(index(c));
  }

  static synchronized org.json.JSONObject find(android.content.Context c, String bookId) {
    org.json.JSONArray books = all(c);
    for (int i = 0; i < books.length(); i++)
      if (bookId.equals(books.optJSONObject(i).optString("id"))) return books.optJSONObject(i);
    return null;
  }

  // Newest entry first.
  static synchronized void put(android.content.Context c, org.json.JSONObject entry) {
    org.json.JSONArray books = all(c); org.json.JSONArray out = new org.json.JSONArray();
    String id = entry.optString("id");
    try { entry.put("savedAt", System.currentTimeMillis()); } catch (Exception ignored) { }
    out.put(entry);
    for (int i = 0; i < books.length(); i++)
      if (!id.equals(books.optJSONObject(i).optString("id"))) out.put(books.optJSONObject(i));
    write(c, out);
  }

  /** Stores the last visible page and the page count of a book. */
  static synchronized void setPage(android.content.Context c, String bookId, int page,
                                    int pages) {
    // If no entry has this id, the array is written back unchanged.
    org.json.JSONArray books = all(c);
    for (int i = 0; i < books.length(); i++) {
      org.json.JSONObject book = books.optJSONObject(i);
      if (bookId.equals(book.optString("id")))
        try { book.put("page", page).put("pages", pages); } catch (Exception ignored) { }
    }
    write(c, books);
  }

  static synchronized void delete(android.content.Context c, String bookId) {
    if (!validId(bookId)) return;
    org.json.JSONArray books = all(c); org.json.JSONArray out = new org.json.JSONArray();
    for (int i = 0; i < books.length(); i++) {
      org.json.JSONObject book = books.optJSONObject(i);
      // Also matches on a "bookId" key; each matching entry's PDF is deleted and the entry is left
      // out of the new index.
      if (bookId.equals(book.optString("id")) || bookId.equals(book.optString("bookId")))
        file(c, book.optString("id")).delete();
      else out.put(book);
    }
    write(c, out);
  }
}
