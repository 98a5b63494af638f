import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Swaps two resource type ids of package 0x7f in a resource package (.ap_) made by aapt, and in
 * the R.java files aapt generated next to it.
 *
 * <p>Why: aapt v1 aborts with "First type is not attr!" unless type id 0x01 is attr, so a table
 * whose arrays must sit at 0x7f01xxxx cannot be linked directly. Link with the arrays at a free
 * type id (for example 0x02) and swap 1 and 2 afterwards.
 *
 * <p>Rewritten: the type and type-spec chunk ids (chunks are re-sorted by id), the two names in
 * the type string pool, every Res_value that is a reference or attribute reference, bag parents
 * and bag keys in resources.arsc, the resource map and typed attribute values of every binary XML
 * file in the package (AndroidManifest.xml, res/**.xml), and 0x7fAAxxxx / 0x7fBBxxxx literals in
 * *.java below the optional R directory.
 *
 * <p>Usage: java ResTypeSwap.java IN.ap_ OUT.ap_ TYPE_A TYPE_B [R_JAVA_DIR]
 * (types in hex or decimal, e.g. 0x01 0x02). Needs only the JDK (11+, single-file launch).
 */
public class ResTypeSwap {
  static final int PKG = 0x7f;
  static int typeA;
  static int typeB;
  static int changed;

  public static void main(String[] args) throws IOException {
    if (args.length < 4) {
      System.err.println("usage: ResTypeSwap IN.ap_ OUT.ap_ TYPE_A TYPE_B [R_JAVA_DIR]");
      System.exit(2);
    }
    Path in = Paths.get(args[0]);
    Path out = Paths.get(args[1]);
    typeA = Integer.decode(args[2]);
    typeB = Integer.decode(args[3]);
    Path tmp = out.resolveSibling(out.getFileName() + ".tmp");
    try (ZipFile zf = new ZipFile(in.toFile());
        ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(tmp))) {
      Enumeration<? extends ZipEntry> en = zf.entries();
      while (en.hasMoreElements()) {
        ZipEntry e = en.nextElement();
        byte[] data;
        try (InputStream is = zf.getInputStream(e)) {
          data = is.readAllBytes();
        }
        if (e.getName().equals("resources.arsc")) {
          data = patchTable(data);
        } else if (e.getName().endsWith(".xml") && isBinaryXml(data)) {
          data = patchXml(data);
        }
        ZipEntry ne = new ZipEntry(e.getName());
        ne.setTime(e.getTime());
        if (e.getMethod() == ZipEntry.STORED) {
          ne.setMethod(ZipEntry.STORED);
          ne.setSize(data.length);
          ne.setCompressedSize(data.length);
          CRC32 crc = new CRC32();
          crc.update(data);
          ne.setCrc(crc.getValue());
        } else {
          ne.setMethod(ZipEntry.DEFLATED);
        }
        zos.putNextEntry(ne);
        zos.write(data);
        zos.closeEntry();
      }
    }
    Files.move(tmp, out, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    int javaFiles = 0;
    if (args.length > 4) {
      javaFiles = patchJavaTree(Paths.get(args[4]));
    }
    System.out.printf(
        "ResTypeSwap: swapped type 0x%02x <-> 0x%02x: %d ids rewritten, %d R.java files%n",
        typeA, typeB, changed, javaFiles);
  }

  static int mapId(int id) {
    if ((id >>> 24) != PKG) {
      return id;
    }
    int t = (id >>> 16) & 0xff;
    int nt = t == typeA ? typeB : t == typeB ? typeA : t;
    if (nt == t) {
      return id;
    }
    changed++;
    return (id & 0xff00ffff) | (nt << 16);
  }

  static int mapType(int t) {
    return t == typeA ? typeB : t == typeB ? typeA : t;
  }

  // ---- Res_value: uint16 size, uint8 res0, uint8 dataType, uint32 data
  static void patchResValue(ByteBuffer b, int off) {
    int dataType = b.get(off + 3) & 0xff;
    // TYPE_REFERENCE 1, TYPE_ATTRIBUTE 2, TYPE_DYNAMIC_REFERENCE 7, TYPE_DYNAMIC_ATTRIBUTE 8
    if (dataType == 0x01 || dataType == 0x02 || dataType == 0x07 || dataType == 0x08) {
      b.putInt(off + 4, mapId(b.getInt(off + 4)));
    }
  }

  // ---- resources.arsc
  static byte[] patchTable(byte[] data) {
    ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    int headerSize = b.getShort(2) & 0xffff;
    int size = b.getInt(4);
    int off = headerSize;
    while (off < size) {
      int type = b.getShort(off) & 0xffff;
      int csize = b.getInt(off + 4);
      if (type == 0x0200) { // RES_TABLE_PACKAGE_TYPE
        patchPackage(b, off);
      }
      off += csize;
    }
    return data;
  }

  static void patchPackage(ByteBuffer b, int pkgOff) {
    int headerSize = b.getShort(pkgOff + 2) & 0xffff;
    int size = b.getInt(pkgOff + 4);
    int pkgId = b.getInt(pkgOff + 8);
    if (pkgId != PKG) {
      return;
    }
    int typeStringsOff = pkgOff + b.getInt(pkgOff + 8 + 4 + 256);
    swapPoolStrings(b, typeStringsOff, typeA - 1, typeB - 1);

    // collect child chunks, patch them, then re-sort type/typeSpec chunks by type id
    List<int[]> chunks = new ArrayList<>(); // {offset, size, sortKey}
    int off = pkgOff + headerSize;
    int end = pkgOff + size;
    int seq = 0;
    while (off < end) {
      int type = b.getShort(off) & 0xffff;
      int csize = b.getInt(off + 4);
      int key = -1; // keep string pools and unknown chunks first, in their order
      if (type == 0x0202) { // RES_TABLE_TYPE_SPEC_TYPE
        int id = mapType(b.get(off + 8) & 0xff);
        b.put(off + 8, (byte) id);
        key = id;
      } else if (type == 0x0201) { // RES_TABLE_TYPE_TYPE
        int id = mapType(b.get(off + 8) & 0xff);
        b.put(off + 8, (byte) id);
        patchTypeChunk(b, off);
        key = id;
      }
      chunks.add(new int[] {off, csize, key, seq++});
      off += csize;
    }
    chunks.sort(
        (x, y) -> x[2] != y[2] ? Integer.compare(x[2], y[2]) : Integer.compare(x[3], y[3]));
    byte[] body = new byte[end - (pkgOff + headerSize)];
    int p = 0;
    for (int[] c : chunks) {
      b.get(c[0], body, p, c[1]);
      p += c[1];
    }
    b.put(pkgOff + headerSize, body);
  }

  static void patchTypeChunk(ByteBuffer b, int off) {
    int headerSize = b.getShort(off + 2) & 0xffff;
    int flags = b.get(off + 9) & 0xff;
    int entryCount = b.getInt(off + 12);
    int entriesStart = b.getInt(off + 16);
    boolean sparse = (flags & 0x01) != 0;
    for (int i = 0; i < entryCount; i++) {
      int eoff;
      if (sparse) {
        eoff = (b.getShort(off + headerSize + i * 4 + 2) & 0xffff) * 4;
      } else {
        eoff = b.getInt(off + headerSize + i * 4);
        if (eoff == -1) {
          continue; // NO_ENTRY
        }
      }
      int e = off + entriesStart + eoff;
      int esize = b.getShort(e) & 0xffff;
      int eflags = b.getShort(e + 2) & 0xffff;
      if ((eflags & 0x0008) != 0) { // FLAG_COMPACT (aapt2 only): data is inline, no refs
        continue;
      }
      if ((eflags & 0x0001) != 0) { // FLAG_COMPLEX: ResTable_map_entry
        b.putInt(e + 8, mapId(b.getInt(e + 8))); // parent
        int count = b.getInt(e + 12);
        int m = e + esize;
        for (int j = 0; j < count; j++) {
          b.putInt(m, mapId(b.getInt(m))); // name (attr id)
          patchResValue(b, m + 4);
          m += 12;
        }
      } else {
        patchResValue(b, e + esize);
      }
    }
  }

  /** Swaps strings i and j of a string pool chunk by swapping their offsets. */
  static void swapPoolStrings(ByteBuffer b, int poolOff, int i, int j) {
    int headerSize = b.getShort(poolOff + 2) & 0xffff;
    int count = b.getInt(poolOff + 8);
    if (i >= count || j >= count) {
      throw new IllegalStateException(
          "type string pool has " + count + " names, cannot swap " + (i + 1) + " and " + (j + 1));
    }
    int oi = poolOff + headerSize + i * 4;
    int oj = poolOff + headerSize + j * 4;
    int vi = b.getInt(oi);
    b.putInt(oi, b.getInt(oj));
    b.putInt(oj, vi);
  }

  // ---- binary XML
  static boolean isBinaryXml(byte[] d) {
    return d.length > 8 && d[0] == 0x03 && d[1] == 0x00;
  }

  static byte[] patchXml(byte[] data) {
    ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    int headerSize = b.getShort(2) & 0xffff;
    int size = b.getInt(4);
    int off = headerSize;
    while (off < size) {
      int type = b.getShort(off) & 0xffff;
      int chs = b.getShort(off + 2) & 0xffff;
      int csize = b.getInt(off + 4);
      if (type == 0x0180) { // RES_XML_RESOURCE_MAP_TYPE
        for (int p = off + chs; p < off + csize; p += 4) {
          b.putInt(p, mapId(b.getInt(p)));
        }
      } else if (type == 0x0102) { // RES_XML_START_ELEMENT_TYPE
        int ext = off + chs;
        int attrStart = b.getShort(ext + 8) & 0xffff;
        int attrSize = b.getShort(ext + 10) & 0xffff;
        int attrCount = b.getShort(ext + 12) & 0xffff;
        for (int i = 0; i < attrCount; i++) {
          patchResValue(b, ext + attrStart + i * attrSize + 12);
        }
      } else if (type == 0x0104) { // RES_XML_CDATA_TYPE
        patchResValue(b, off + chs + 4);
      }
      off += csize;
    }
    return data;
  }

  // ---- R.java
  static int patchJavaTree(Path dir) throws IOException {
    Pattern p = Pattern.compile("0x7f([0-9a-fA-F]{2})([0-9a-fA-F]{4})\\b");
    int n = 0;
    try (Stream<Path> s = Files.walk(dir)) {
      for (Path f : (Iterable<Path>) s.filter(x -> x.toString().endsWith(".java"))::iterator) {
        String src = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
        Matcher m = p.matcher(src);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
          int t = Integer.parseInt(m.group(1), 16);
          m.appendReplacement(sb, String.format("0x7f%02x%s", mapType(t), m.group(2)));
        }
        m.appendTail(sb);
        Files.write(f, sb.toString().getBytes(StandardCharsets.UTF_8));
        n++;
      }
    }
    return n;
  }
}
