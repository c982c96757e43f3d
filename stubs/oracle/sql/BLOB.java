// Stand-in for the Oracle driver's BLOB: the content of a BLOB column as the database stand-in
// returns it. A BLOB selected FOR UPDATE is written back when the stream from setBinaryStream is
// closed (host.OracleJdbc).
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

public class BLOB implements Blob {

    /** Stores new content of a BLOB selected for update. */
    public interface Writer {
        void write(byte[] content) throws SQLException;
    }

    private byte[] content;
    private final Writer writer;

    public BLOB(byte[] content, Writer writer) {
        this.content = content;
        this.writer = writer;
    }

    public long length() {
        return content.length;
    }

    public byte[] getBytes(long pos, int length) {
        int from = (int) pos - 1;
        byte[] bytes = new byte[Math.max(0, Math.min(length, content.length - from))];
        System.arraycopy(content, from, bytes, 0, bytes.length);
        return bytes;
    }

    public InputStream getBinaryStream() {
        return new ByteArrayInputStream(content);
    }

    public int getChunkSize() {
        return 8192;
    }

    /** Writes from the given offset (0 or 1: the start); the row is updated when the stream closes. */
    public OutputStream setBinaryStream(long pos) throws SQLException {
        if (writer == null) {
            throw new SQLException("The BLOB was not selected for update");
        }
        final int keep = (int) Math.max(0, pos - 1);
        return new ByteArrayOutputStream() {
            public void close() throws IOException {
                byte[] written = toByteArray();
                byte[] result = new byte[keep + written.length];
                System.arraycopy(content, 0, result, 0, Math.min(keep, content.length));
                System.arraycopy(written, 0, result, keep, written.length);
                try {
                    writer.write(result);
                } catch (SQLException e) {
                    throw new IOException(e);
                }
                content = result;
            }
        };
    }

    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public long position(byte[] pattern, long start) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public long position(Blob pattern, long start) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void truncate(long len) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void free() {
    }
}
