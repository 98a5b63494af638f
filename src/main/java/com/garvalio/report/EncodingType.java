package com.garvalio.report;

import android.content.Context;
import android.text.TextUtils;

import com.garvalio.ResourceIds;
import com.garvalio.views.listBox.ListBoxObjectItem;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.List;

import rx.Single;

/**
 * Text encodings of exported TXT/CSV files and of imported CSV files. A file starts with the
 * encoding's byte order mark (none for ASCII), which CsvImporter uses to tell the encoding.
 */
public enum EncodingType {
    ASCII("ASCII", "US-ASCII", new byte[0], 1, ResourceIds.help_ASCII),
    UTF8("UTF-8", "UTF-8", new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }, 1, ResourceIds.help_UTF8),
    UTF16_BE("UTF-16 BE", "UTF-16BE", new byte[] { (byte) 0xFE, (byte) 0xFF }, 2, ResourceIds.help_UTF16BE),
    UTF16_LE("UTF-16 LE", "UTF-16LE", new byte[] { (byte) 0xFF, (byte) 0xFE }, 2, ResourceIds.help_UTF16LE);

    /** Not a constant of its own, so it is not offered twice in the choice lists. */
    public static final EncodingType DEFAULT = UTF8;

    private final String label;
    private final Charset charset;
    private final byte[] bom;
    /** Bytes per code unit. */
    private final int unitSize;
    private final int helpRes;

    EncodingType(String label, String charsetName, byte[] bom, int unitSize, int helpRes) {
        this.label = label;
        this.charset = Charset.forName(charsetName);
        this.bom = bom;
        this.unitSize = unitSize;
        this.helpRes = helpRes;
    }

    /**
     * Tells the encoding from the byte order mark at the start of a file; null when there is none.
     */
    public static EncodingType detectFrom(byte b0, byte b1, byte b2, byte b3) {
        for (EncodingType type : values()) {
            byte[] bom = type.bom;
            if (bom.length > 0 && bom[0] == b0 && bom[1] == b1 && (bom.length < 3 || bom[2] == b2)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Matches the constant names exactly, for example "UTF16_LE". Null, empty or unknown text
     * returns def.
     */
    public static EncodingType parse(String name, EncodingType def) {
        if (TextUtils.isEmpty(name))
            return def;
        try {
            return EncodingType.valueOf(name);
        } catch (IllegalArgumentException ex) {
            return def;
        }
    }

    public static Single<List<ListBoxObjectItem<EncodingType>>> loadItems(final Context context, final EncodingType selected) {
        return Single.fromCallable(() -> {
            List<ListBoxObjectItem<EncodingType>> items = new ArrayList<>();
            for (EncodingType type : values()) {
                items.add(new ListBoxObjectItem<>(type, type.label, type == selected, -1, type.helpRes, -1));
            }
            return items;
        });
    }

    public String getLabel() {
        return label;
    }

    public int getHelpRes() {
        return helpRes;
    }

    public int getBomLength() {
        return bom.length;
    }

    /**
     * Decodes pair.bytes (position to limit) into pair.chars. ASCII (a file without a mark) is
     * read as UTF-8, of which it is a part. Bytes that are not valid text leave pair.chars null.
     */
    public void decodeChars(CsvImporter.CharBufferPair pair) {
        try {
            pair.chars = (this == ASCII ? UTF8.charset : charset).newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(pair.bytes);
        } catch (CharacterCodingException e) {
            pair.chars = null;
        }
    }

    /**
     * Makes room in pair.bytes for one more code unit, growing the buffer when it is full.
     */
    public void fillBytes(CsvImporter.CharBufferPair pair) {
        if (pair.bytes == null) {
            pair.bytes = ByteBuffer.allocate(256);
        } else if (pair.bytes.remaining() < unitSize) {
            ByteBuffer larger = ByteBuffer.allocate(pair.bytes.capacity() * 2);
            ((Buffer) pair.bytes).flip();
            larger.put(pair.bytes);
            pair.bytes = larger;
        }
    }

    /**
     * Drops the line end code unit just read, so the record holds only its text.
     */
    public void endRecord(ByteBuffer bytes) {
        ((Buffer) bytes).position(bytes.position() - unitSize);
    }

    /**
     * Writes the byte order mark.
     */
    public void writeHeader(OutputStream out) throws IOException {
        out.write(bom);
    }

    /**
     * Writes a text line, ending with a line feed.
     */
    public void writeLine(OutputStream out, StringBuilder line) throws IOException {
        out.write(encode(line + "\n"));
    }

    /**
     * Writes the text as it is; the caller ends it (the CSV header record ends in CR LF).
     */
    public void writeText(OutputStream out, String text) throws IOException {
        out.write(encode(text));
    }

    /**
     * Writes a CSV record, ending with CR LF.
     */
    public void writeBuffer(OutputStream out, StringBuilder line) throws IOException {
        out.write(encode(line + "\r\n"));
    }

    private byte[] encode(String text) {
        ByteBuffer buffer = charset.encode(CharBuffer.wrap(text));
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }
}
