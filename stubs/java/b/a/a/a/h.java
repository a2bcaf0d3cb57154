// Stand-in for tus-java-client's TusUploader under its obfuscated name (b.a.a.a.h): hands each call on to a real
// io.tus.java.client.TusUploader (whose constructor takes a package-private stream type, so this wraps rather
// than extends it). a(int) = setChunkSize, b() = uploadChunk, c() = getOffset, d() = getUploadURL, e() = finish.
package b.a.a.a;

import io.tus.java.client.ProtocolException;
import io.tus.java.client.TusUploader;
import java.io.IOException;
import java.net.URL;

public class h {
    private final TusUploader u;
    h(TusUploader u) { this.u = u; }
    public void a(int chunkSize) { u.setChunkSize(chunkSize); }
    public int b() throws ProtocolException, IOException { return u.uploadChunk(); }
    public long c() { return u.getOffset(); }
    public URL d() { return u.getUploadURL(); }
    public void e() throws ProtocolException, IOException { u.finish(); }
}
